/*
 * Gson model that reads the response's IsInCollection flag into isFavourited.
 */
package com.galraro.data.album.model.response

import com.google.gson.annotations.SerializedName

data class AlbumContext (
    @field:SerializedName("IsInCollection")
    var isFavourited : Boolean
)
