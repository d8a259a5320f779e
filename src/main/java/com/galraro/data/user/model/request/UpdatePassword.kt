/*
 * JSON request body carrying the old and the new password.
 */
package com.galraro.data.user.model.request

import com.google.gson.annotations.SerializedName

data class UpdatePassword(
        @SerializedName("OldPassword") val oldPassword: String,
        @SerializedName("NewPassword") val newPassword: String
)
