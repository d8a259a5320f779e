/*
 * The constructor copies nine fields of a User into mutable properties written under the same JSON
 * keys, so setting one leaves the source User unchanged. userId, the images, token, logins,
 * devices and content languages are not carried over.
 */
package com.galraro.data.user.model.request

import com.galraro.data.user.model.User
import com.google.gson.annotations.SerializedName

/** The user's editable details, starting from the user's current ones. */
class UserDetails(user: User) {
    @SerializedName("DisplayName") var displayName: String? = user.displayName
    @SerializedName("FirstName") var firstName: String? = user.firstName
    @SerializedName("LastName") var lastName: String? = user.lastName
    @SerializedName("PrimaryEmail") var email: String? = user.email
    @SerializedName("Gender") var gender: String? = user.gender
    @SerializedName("BirthYear") var birthYear: Int? = user.birthYear
    @SerializedName("Tags") var tags: String? = user.tags
    @SerializedName("AudioQuality") var audioQuality: String? = user.audioQuality
    @SerializedName("Language") var language: String? = user.language
}
