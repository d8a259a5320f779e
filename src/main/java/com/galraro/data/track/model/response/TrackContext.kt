/*
 * Carries one flag, which Gson reads from the JSON field "IsInCollection".
 */
package com.galraro.data.track.model.response

import com.google.gson.annotations.SerializedName

data class TrackContext(

    @SerializedName("IsInCollection")
    var isFavourited: Boolean
)
