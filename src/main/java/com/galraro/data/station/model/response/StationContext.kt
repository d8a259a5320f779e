/*
 * Gson reads the station's "IsInCollection" flag into isFavourited.
 */
package com.galraro.data.station.model.response

import com.google.gson.annotations.SerializedName

data class StationContext(@SerializedName("IsInCollection") val isFavourited: Boolean)
