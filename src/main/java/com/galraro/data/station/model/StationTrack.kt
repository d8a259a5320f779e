/*
 * A station's track together with the user's vote on it, if any.
 */
package com.galraro.data.station.model

import com.galraro.data.track.model.Track
import com.google.gson.annotations.SerializedName

data class StationTrack(@SerializedName("Track") val track: Track, @SerializedName("Vote") val vote: Vote?)
