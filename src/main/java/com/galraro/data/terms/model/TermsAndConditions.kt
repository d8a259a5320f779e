/*
 * Holds the Gson-mapped IsLatest flag and the localised Terms text from the terms response.
 */
package com.galraro.data.terms.model

import com.google.gson.annotations.SerializedName
import com.galraro.data.util.LocalisedString

data class TermsAndConditions(

    @SerializedName("IsLatest")
    var isLatest: Boolean,

    @SerializedName("Terms")
    var terms: LocalisedString
)
