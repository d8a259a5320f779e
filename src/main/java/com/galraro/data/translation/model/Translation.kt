/*
 * A key with its texts per language; translate prefers the device language, else the first.
 */
package com.galraro.data.translation.model

import com.google.gson.annotations.SerializedName
import com.galraro.data.util.LocalisedString

data class Translation(
        @SerializedName("Key")
    var key: String,

        @SerializedName("Values")
    var values: List<LocalisedString>
)
