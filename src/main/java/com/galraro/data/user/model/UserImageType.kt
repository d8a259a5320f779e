/*
 * Kinds of user image for uploadImage, each carrying its type string.
 */
package com.galraro.data.user.model

enum class UserImageType(val type: String) {
    PROFILE("Profile"),
    BACKGROUND("Background")
}
