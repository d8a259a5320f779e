/*
 * Holds one lyric text, which Gson reads from the JSON field "Value".
 */
package com.galraro.data.track.model.response

import com.google.gson.annotations.SerializedName

data class RawLyricString(

    @SerializedName("Value")
    var raw: String
)
