/*
 * Wraps a single Vote under the JSON key Vote.
 */
package com.galraro.data.station.model

import com.google.gson.annotations.SerializedName

data class StationVote(@SerializedName("Vote") val vote: Vote)
