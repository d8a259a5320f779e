/*
 * Generic Gson envelope whose "Value" key holds the payload of type T.
 */
package com.galraro.data.util

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(@SerializedName("Value") val value: T)
