/*
 * Maps the "Token" field of the play-token response for Gson.
 */
package com.galraro.data.stream.model

import com.google.gson.annotations.SerializedName

data class PlayToken(

    @SerializedName("Token")
    var token: String
)
