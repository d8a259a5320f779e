/*
 * Builds the Device description used for registration, taking each field from SystemInformation,
 * the stored install referrer and the default time zone. The model serves as both type and display
 * name, and the manufacturer as both manufacturer and brand.
 */
package com.galraro.data.device

import android.content.Context
import com.galraro.android.util.PreferenceUtils
import com.galraro.android.util.SystemInformation
import com.galraro.data.device.model.Device
import java.util.TimeZone
import java.util.UUID

/**
 * This device as the server knows it, described the way the Java half registers it; the device
 * account's password is the one the Java half keeps, made once.
 */
class DeviceProvider(private val context: Context) {

    fun device(): Device {
        // Creates and saves a random UUID only when no password is stored, so later calls reuse
        // the same token.
        val password = PreferenceUtils.getDevicePwd(context)
                ?: UUID.randomUUID().toString().also { PreferenceUtils.setDevicePwd(context, it) }
        // Null country, language and carrier become empty strings; rawOffset is in milliseconds
        // without daylight saving, so dividing by 3,600,000 gives hours, for example 19,800,000 ms
        // becomes 5.5.
        return Device(
                type = SystemInformation.getModel(),
                displayName = SystemInformation.getModel(),
                id = SystemInformation.getDeviceUniqueId(context),
                operatingSystem = SystemInformation.getDevice(),
                operatingSystemVersion = SystemInformation.getOSVersion(),
                appVersion = appVersion(),
                token = password,
                country = SystemInformation.getCountry(context) ?: "",
                language = SystemInformation.getLanguage() ?: "",
                manufacturer = SystemInformation.getManufacturer(),
                timezoneOffset = TimeZone.getDefault().rawOffset / 3_600_000.0,
                carrier = SystemInformation.getDeviceCarrier(context) ?: "",
                brand = SystemInformation.getManufacturer(),
                referrer = DeviceReferrerStore(context).referrer())
    }

    fun appVersion(): String = SystemInformation.getVersionName(context) ?: "0"
}
