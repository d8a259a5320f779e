/*
 * Artist profile JSON, where id and name sit in a nested Identity object beside the image.
 */
package com.galraro.data.artist.model.response

import com.google.gson.annotations.SerializedName

data class ArtistProfile(
        @SerializedName("Identity") val identity: Identity,
        @SerializedName("Image") val image: String?
) {
    data class Identity(@SerializedName("ArtistId") val id: Int, @SerializedName("Name") val name: String)
}
