/*
 * User settings read from JSON: whether album navigation is allowed, and the offline maximum
 * duration; both can be changed after reading.
 */
package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName

data class Settings(
        @SerializedName("AllowAlbumNavigation") var allowAlbumNavigation: Boolean,
        @SerializedName("OfflineMaximumDuration") var offlineMaximumDuration: Long
)
