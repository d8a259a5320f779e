/*
 * JSON request body of a username, a password and a login type string.
 */
package com.galraro.data.user.model.request

import com.google.gson.annotations.SerializedName

data class UsernamePasswordType(
        @SerializedName("Username") val username: String,
        @SerializedName("Password") val password: String,
        @SerializedName("Type") val type: String
)
