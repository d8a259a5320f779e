/*
 * Gson model recording whether a playlist is in the user's collection.
 */
package com.galraro.data.playlist.model.response

import com.google.gson.annotations.SerializedName

internal data class PlaylistContext(
        @SerializedName("IsInCollection")
        var isFavourited: Boolean
)
