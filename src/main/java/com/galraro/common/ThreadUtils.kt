package com.galraro.common

/**
 * No thread is switched: the block runs inline, before run returns.
 */
object ThreadUtils {
    /** Runs the block on the calling thread. */
    fun run(block: () -> Unit) = block()
}
