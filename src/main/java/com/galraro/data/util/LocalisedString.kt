/*
 * Gson pair of a language and a nullable string value for it.
 */
package com.galraro.data.util

import com.google.gson.annotations.SerializedName

data class LocalisedString(
        @SerializedName("Language") val language: String,
        @SerializedName("Value") val value: String?
)
