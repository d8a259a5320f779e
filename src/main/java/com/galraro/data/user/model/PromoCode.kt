/*
 * Gson result of redeeming a promo code: the server's nullable action string.
 */
package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName

data class PromoCode(@SerializedName("Action") val action: String?)
