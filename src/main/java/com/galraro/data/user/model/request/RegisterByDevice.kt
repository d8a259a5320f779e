/*
 * JSON request body for registering by device. It has the same device fields as AuthDevice plus
 * password, country, language, timezone offset, brand and login type, all non-null.
 */
package com.galraro.data.user.model.request

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the JSON keys in places: brand goes out as "Description", id as
 * "UniqueId" and type as "DeviceType".
 */
data class RegisterByDevice(
        @SerializedName("DeviceType") val type: String,
        @SerializedName("DisplayName") val displayName: String,
        @SerializedName("UniqueId") val id: String,
        @SerializedName("DeviceOS") val os: String,
        @SerializedName("LastOSVersion") val osVersion: String,
        @SerializedName("LastAppVersion") val appVersion: String,
        @SerializedName("Password") val password: String,
        @SerializedName("Country") val country: String,
        @SerializedName("Language") val language: String,
        @SerializedName("DeviceManufacturer") val manufacturer: String,
        @SerializedName("ApplicationId") val applicationId: Int,
        @SerializedName("TimezoneOffset") val timezoneOffset: Double,
        @SerializedName("Carrier") val carrier: String,
        @SerializedName("Description") val brand: String,
        @SerializedName("LoginType") val loginType: String
)
