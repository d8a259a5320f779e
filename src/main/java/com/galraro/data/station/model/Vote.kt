/*
 * A vote as JSON: Id maps to trackId, Vote to action, Type to category.
 */
package com.galraro.data.station.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Vote(
        @SerializedName("Id") val trackId: Int,
        @SerializedName("Vote") val action: String,
        @SerializedName("Type") val category: String,
        @SerializedName("Date") val date: Date
)
