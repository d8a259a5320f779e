/*
 * JSON request body describing this device: type, display name, unique id, OS and OS version, app
 * version, manufacturer, application id and carrier. Every field is non-null.
 */
package com.galraro.data.user.model.request

import com.google.gson.annotations.SerializedName

data class AuthDevice(
        @SerializedName("DeviceType") val type: String,
        @SerializedName("DisplayName") val displayName: String,
        @SerializedName("UniqueId") val id: String,
        @SerializedName("DeviceOS") val os: String,
        @SerializedName("LastOSVersion") val osVersion: String,
        @SerializedName("LastAppVersion") val appVersion: String,
        @SerializedName("DeviceManufacturer") val manufacturer: String,
        @SerializedName("ApplicationId") val applicationId: Int,
        @SerializedName("Carrier") val carrier: String
)
