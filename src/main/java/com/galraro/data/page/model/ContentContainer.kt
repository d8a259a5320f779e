/*
 * Wraps a single string read from the JSON key "Value".
 */
package com.galraro.data.page.model

import com.google.gson.annotations.SerializedName

data class ContentContainer(
    @SerializedName("Value")
    var value: String
)
