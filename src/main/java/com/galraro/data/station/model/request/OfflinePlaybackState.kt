/*
 * A track playback action with its time and a date kept as text, mapped by Gson to capitalised
 * JSON keys.
 */
package com.galraro.data.station.model.request

import com.google.gson.annotations.SerializedName

data class OfflinePlaybackState(
        @SerializedName("TrackId") val trackId: Int,
        @SerializedName("ActionType") val actionType: String,
        @SerializedName("Time") val timeMillis: Long,
        @SerializedName("Date") val date: String
)
