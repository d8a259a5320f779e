/*
 * Describes a page entry that Gson reads: object type, numeric id, localised titles and images,
 * and a tile URL accepted as either "TileUrl" or "TileURL".
 */
package com.galraro.data.page.model

import com.google.gson.annotations.SerializedName
import com.galraro.data.util.LocalisedString

data class Page(
    @SerializedName("ObjectType")
    val type: String?,
    @SerializedName("ObjectId")
    val itemId: Int,
    @SerializedName("Title")
    val title: List<LocalisedString>,
    @SerializedName("Image")
    val image: List<LocalisedString>,
    @SerializedName(value = "TileUrl", alternate = ["TileURL"])
    val tileUrl: String
) {

    enum class Type(val value: String) {
        STATION("station"),
        OTHER("other")
    }
}
