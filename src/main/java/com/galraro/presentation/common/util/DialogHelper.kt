package com.galraro.presentation.common.util

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The app's helpers for resources by name, language, starting screens and services, and dialogs.
 */
object DialogHelper {

    /** The app's string resource of that name, or null when it has none. */
    fun stringByName(context: Context, name: String): String? {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    /** The app's drawable resource of that name, or null when it has none. */
    fun getDrawableByName(context: Context, name: String): Drawable? {
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    /** Shows the app's resources in that language from now on. */
    @Suppress("DEPRECATION")
    fun setLanguage(context: Context, language: String) {
        val resources = context.resources
        val configuration = resources.configuration
        configuration.locale = Locale(language)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun startService(context: Context, service: KClass<out Service>, init: Intent.() -> Unit = {}) {
        context.startService(Intent(context, service.java).apply(init))
    }

    fun startActivity(context: Context, activity: KClass<out Activity>, init: Intent.() -> Unit = {}) {
        context.startActivity(Intent(context, activity.java).apply(init))
    }

    fun showAlertDialog(context: Context, build: AlertDialog.Builder.() -> Unit): AlertDialog =
            AlertDialog.Builder(context).apply(build).show()
}
