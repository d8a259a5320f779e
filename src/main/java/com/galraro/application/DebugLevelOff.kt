/*
 * A no-argument callable singleton that sets the CleverTap debug level to OFF when invoked.
 */
package com.galraro.application

import com.clevertap.android.sdk.CleverTapAPI

internal class DebugLevelOff private constructor() : () -> Unit {
    override fun invoke() {
        disableLogging()
    }

    companion object {
        val instance = DebugLevelOff()
    }

    private fun disableLogging() {
        CleverTapAPI.setDebugLevel(CleverTapAPI.LogLevel.OFF)
    }
}
