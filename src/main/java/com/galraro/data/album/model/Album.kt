/*
 * Album read by Gson, whose SerializedName keys such as ReleaseId map the server's capitalised
 * JSON fields.
 */
package com.galraro.data.album.model

import com.galraro.data.artist.model.Artist
import com.google.gson.annotations.SerializedName

data class Album(
        @SerializedName("ReleaseId") val id: Int,
        @SerializedName("Name") val name: String?,
        @SerializedName("Image") val image: String?,
        @SerializedName("Artists") val artists: List<Artist>?
)
