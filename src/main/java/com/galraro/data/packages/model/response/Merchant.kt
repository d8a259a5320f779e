/*
 * Gson model for a merchant, mapping JSON keys Name and MerchantId.
 */
package com.galraro.data.packages.model.response

import com.google.gson.annotations.SerializedName

data class Merchant(
        @SerializedName("Name") var name: String,
        @SerializedName("MerchantId") var id: Int
)
