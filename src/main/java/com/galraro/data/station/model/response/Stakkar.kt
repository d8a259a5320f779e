/*
 * A stakkar as the server sends it, with the publisher's image and display name nested two levels
 * down, under Publisher and then Profile.
 */
package com.galraro.data.station.model.response

import com.google.gson.annotations.SerializedName

data class Stakkar(
        @SerializedName("StakkarId") val id: Int,
        @SerializedName("Publisher") val publisher: Publisher,
        @SerializedName("Type") val type: String?,
        @SerializedName("Links") val links: List<String>?,
        @SerializedName("BannerURL") val bannerUrl: String?,
        @SerializedName("BannerImage") val bannerImage: String?,
        @SerializedName("HideDialog") val hideDialog: Boolean
) {
    data class Publisher(@SerializedName("Profile") val profile: Profile)
    /**
     * The JSON key DisplayName maps to name here.
     */
    data class Profile(@SerializedName("Image") val image: String?, @SerializedName("DisplayName") val name: String?)
}
