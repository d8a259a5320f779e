package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName
import java.util.Objects

data class ContentLanguage(

    @SerializedName("Code")
    var code: String,

    @SerializedName("LocalDisplayName")
    var localDisplayName: String
) {

    /** Whether the user chose this language (shown, not sent or stored). */
    @Transient
    var isSelected: Boolean = false

    /**
     * Equality compares code only, ignoring case, so "en" and "EN" count as equal.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) {
            return true
        }

        if (other == null || javaClass != other.javaClass) {
            return false
        }

        val that = other as ContentLanguage
        return code.equals(that.code, ignoreCase = true)

    }

    /**
     * Only the upper-cased code is hashed, so equal languages always get the same hash.
     */
    override fun hashCode(): Int {
        return Objects.hash(code.toUpperCase())
    }

    override fun toString(): String {
        return "ContentLanguage(code=${code.toUpperCase()}, localDisplayName=$localDisplayName"
    }
}
