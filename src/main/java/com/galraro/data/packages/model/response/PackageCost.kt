/*
 * Gson model for one cost entry returned by the package costs request; its costId is the value
 * purchaseCost sends back. Capitalised JSON keys map through SerializedName, the amount arrives as
 * a string, and the name is a list of localised strings.
 */
package com.galraro.data.packages.model.response

import com.google.gson.annotations.SerializedName
import com.galraro.data.util.LocalisedString

data class PackageCost(
        @SerializedName("CostId") var costId: Int,
        @SerializedName("Currency") var currency: String,
        @SerializedName("Cost") var cost: String,
        @SerializedName("MerchantCode") var merchantCode: String,
        @SerializedName("MerchantId") var merchantId: Int,
        @SerializedName("Merchant") var merchant: Merchant,
        @SerializedName("IsAutoRenew") var isAutoRenew: Boolean,
        @SerializedName("DurationType") var durationType: String,
        @SerializedName("DurationLength") var durationLength: Int,
        @SerializedName("Name") var name: List<LocalisedString>
)
