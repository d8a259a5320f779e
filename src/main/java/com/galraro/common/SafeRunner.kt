package com.galraro.common

/**
 * Runs a block that may fail; when it throws, the fallback runs instead of the failure spreading.
 */
object SafeRunner {
    fun run(block: () -> Unit, fallback: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            AppLogger.error(e)
            fallback()
        }
    }
}
