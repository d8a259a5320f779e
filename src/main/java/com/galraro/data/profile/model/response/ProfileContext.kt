package com.galraro.data.profile.model.response

import com.google.b.a.c_2

/**
 * The JSON key "IsFollowing" is capitalised, unlike the property name, so the annotation maps the
 * two.
 */
data class ProfileContext(
        @c_2("IsFollowing") var isFollowing: Boolean
)
