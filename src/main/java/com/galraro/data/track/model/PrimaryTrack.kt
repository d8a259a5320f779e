/*
 * Gson wrapper whose "PrimaryTrack" key holds the one Track to unwrap.
 */
package com.galraro.data.track.model

import com.google.gson.annotations.SerializedName

data class PrimaryTrack(@SerializedName("PrimaryTrack") val primaryTrack: Track)
