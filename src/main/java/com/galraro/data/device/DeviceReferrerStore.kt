package com.galraro.data.device

import android.content.Context

/** The install referrer this device was installed with, kept for the device's registration. */
class DeviceReferrerStore(context: Context) {

    /**
     * This uses its own file, the package name plus "_device", separate from the other
     * preferences.
     */
    private val preferences = context.getSharedPreferences(context.packageName + "_device", Context.MODE_PRIVATE)

    /**
     * A later save replaces the earlier referrer. apply writes to disk in the background.
     */
    fun saveReferrer(referrer: String) = preferences.edit().putString(KEY_REFERRER, referrer).apply()

    fun referrer(): String? = preferences.getString(KEY_REFERRER, null)

    companion object {
        private const val KEY_REFERRER = "referrer"
    }
}
