/*
 * A Gson model holding one boolean read from the JSON field "IsFollowing".
 */
package com.galraro.data.profile.model.response

import com.google.gson.annotations.SerializedName

data class ProfileContext(
        @SerializedName("IsFollowing") var isFollowing: Boolean
)
