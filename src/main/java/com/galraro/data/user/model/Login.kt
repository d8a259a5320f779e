/*
 * A pair of texts that Gson reads from "Type" and "Value".
 */
package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName

data class Login(

    @SerializedName("Type")
    var type: String,

    @SerializedName("Value")
    var value: String
)
