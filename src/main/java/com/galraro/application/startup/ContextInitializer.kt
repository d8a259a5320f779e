package com.galraro.application.startup

import android.app.Application

/** Gives the application context to the code that reads it statically (the Java half's TunedApplication.context). */
class ContextInitializer(private val application: Application) {
    fun initialize() {
        // This must run before any static read of TunedApplication.context.
        com.galraro.android.activity.TunedApplication.context = application.applicationContext
    }
}
