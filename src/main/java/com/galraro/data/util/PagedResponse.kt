package com.galraro.data.util

import com.google.gson.annotations.SerializedName

/** One page of a longer list. */
data class PagedResponse<T>(
        @SerializedName("Results") val results: List<T>,
        @SerializedName("Total") val total: Int = results.size
)
