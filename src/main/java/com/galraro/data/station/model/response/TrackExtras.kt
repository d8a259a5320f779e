/*
 * Gson model of a track's extras: a nullable list of stakkars and a list of campaign ads. Each ad
 * is wrapped in a CampaignAd that holds its id and its nullable image, click and impression URLs.
 */
package com.galraro.data.station.model.response

import com.google.gson.annotations.SerializedName

data class TrackExtras(
        @SerializedName("Stakkars") val stakkars: List<Stakkar>?,
        @SerializedName("CampaignAds") val campaignAds: List<CampaignAd>
) {
    data class CampaignAd(@SerializedName("Ad") val ad: Ad)
    data class Ad(
            @SerializedName("AdId") val id: Int,
            @SerializedName("Image") val image: String?,
            @SerializedName("ClickURL") val clickUrl: String?,
            @SerializedName("ImpressionURL") val impressionUrl: String?
    )
}
