/*
 * Routes the app's log calls through one replaceable Logger: each level method passes the matching
 * android.util.Log priority to logger.log, and error hands the throwable to logException. The
 * default Silent logger drops everything, while LogcatLogger writes under the tag Tuned.
 */
package com.galraro.common

import android.util.Log

/**
 * The app's log. Nothing is written until a logger is set (debug builds set the logcat one).
 */
object AppLogger {

    interface Logger {
        fun log(level: Int, message: String, error: Throwable? = null)
        /**
         * Falls back to the exception's class name when it has no message, so the logged text is
         * never null.
         */
        fun logException(error: Throwable) = log(Log.ERROR, error.message ?: error.javaClass.name, error)
    }

    class LogcatLogger : Logger {
        override fun log(level: Int, message: String, error: Throwable?) {
            // Appends the stack trace on a new line only when an error is given.
            Log.println(level, "Tuned", if (error == null) message else message + "\n" + Log.getStackTraceString(error))
        }
    }

    private object Silent : Logger {
        override fun log(level: Int, message: String, error: Throwable?) {}
    }

    var logger: Logger = Silent
        private set

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun log(message: String) = logger.log(Log.VERBOSE, message)
    fun debug(message: String) = logger.log(Log.DEBUG, message)
    fun info(message: String) = logger.log(Log.INFO, message)
    fun warn(message: String) = logger.log(Log.WARN, message)
    fun w(message: String) = warn(message)
    fun error(error: Throwable) = logger.logException(error)
}
