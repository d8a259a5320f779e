/*
 * Each gender carries its text in type; UNSPECIFIED uses "Not Specified".
 */
package com.galraro.data.user.model

enum class Gender(val type: String) {
    MALE("Male"),
    FEMALE("Female"),
    UNSPECIFIED("Not Specified")
}
