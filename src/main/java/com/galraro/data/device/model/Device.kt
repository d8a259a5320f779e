package com.galraro.data.device.model

/** This device as the server registers it; token is the device account's password. */
data class Device(
        val type: String,
        val displayName: String,
        val id: String,
        val operatingSystem: String,
        val operatingSystemVersion: String,
        val appVersion: String,
        val token: String,
        val country: String,
        val language: String,
        val manufacturer: String,
        val timezoneOffset: Double,
        val carrier: String,
        val brand: String,
        val referrer: String?
)
