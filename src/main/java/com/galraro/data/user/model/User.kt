/*
 * Gson model of a user account. Only userId has no default; every other field defaults to null, so
 * code can build a User from an id alone. image and backgroundImage are the only mutable fields,
 * and UserDetails copies nine of the profile fields from this class under the same JSON keys.
 */
package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName

data class User(
        @SerializedName("UserId") val userId: Int,
        @SerializedName("DisplayName") val displayName: String? = null,
        @SerializedName("FirstName") val firstName: String? = null,
        @SerializedName("LastName") val lastName: String? = null,
        @SerializedName("PrimaryEmail") val email: String? = null,
        @SerializedName("Gender") val gender: String? = null,
        @SerializedName("BirthYear") val birthYear: Int? = null,
        @SerializedName("Tags") val tags: String? = null,
        @SerializedName("AudioQuality") val audioQuality: String? = null,
        @SerializedName("Language") val language: String? = null,
        @SerializedName("Image") var image: String? = null,
        @SerializedName("BackgroundImage") var backgroundImage: String? = null,
        @SerializedName("Action") val action: String? = null,
        @SerializedName("Token") val token: String? = null,
        @SerializedName("Logins") val logins: List<Login>? = null,
        @SerializedName("Devices") val devices: List<AssociatedDevice>? = null,
        @SerializedName("ContentLanguages") val contentLanguages: List<ContentLanguage>? = null
)
