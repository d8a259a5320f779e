/*
 * A track playback action with its time and where it was played from; sourceId may be null.
 */
package com.galraro.data.station.model.request

import com.google.gson.annotations.SerializedName

data class PlaybackState(
        @SerializedName("TrackId") val trackId: Int,
        @SerializedName("ActionType") val actionType: String,
        @SerializedName("Time") val timeMillis: Long,
        @SerializedName("Source") val source: String,
        @SerializedName("SourceId") val sourceId: Int?
)
