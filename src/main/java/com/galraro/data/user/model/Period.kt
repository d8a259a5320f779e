/*
 * A span that Gson reads with both dates as text, either of which may be null; status stays a
 * plain integer.
 */
package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName

data class Period(

    @SerializedName("PeriodId")
    var id: Int,

    @SerializedName("DateFrom")
    var dateFrom: String?,

    @SerializedName("DateTo")
    var dateTo: String?,

    @SerializedName("Status")
    var status: Int
)
