/*
 * Holds app version and update details that Gson reads from JSON, each field mapped from the key
 * in its SerializedName.
 */
package com.galraro.data.config.model

import com.google.gson.annotations.SerializedName

/**
 * Every field, including the size, is a String, so comparing versions or sizes needs parsing
 * first.
 */
data class VersionInfo(
    @SerializedName("CurrentVersion")
    val currentVersion: String,

    @SerializedName("MinVersion")
    val minVersion: String,

    @SerializedName("MinOSVersion")
    val minOperatingSystemVersion: String,

    @SerializedName("UpdateURL")
    val updateURL: String,

    @SerializedName("UpdateSizeMB")
    val updateSizeMB: String
)
