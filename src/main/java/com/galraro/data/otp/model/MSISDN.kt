/*
 * Wraps a mobile number under the JSON key Msisdn.
 */
package com.galraro.data.otp.model

import com.google.gson.annotations.SerializedName

data class MSISDN(@SerializedName("Msisdn") val msisdn: String)
