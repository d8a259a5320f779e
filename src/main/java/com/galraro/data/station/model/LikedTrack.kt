/*
 * A liked track's id, with the full Track when the JSON includes it.
 */
package com.galraro.data.station.model

import com.galraro.data.track.model.Track
import com.google.gson.annotations.SerializedName

data class LikedTrack(@SerializedName("TrackId") val trackId: Int, @SerializedName("Track") val track: Track?)
