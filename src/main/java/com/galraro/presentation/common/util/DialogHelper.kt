package com.galraro.presentation.common.util

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.galraro.data.PreferenceStore
import com.galraro.service.music.MusicPlayerServiceImpl
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The app's helpers for resources by name, language, starting screens and services, system bar
 * sizes, toasts, dialogs and notifications.
 */
object DialogHelper {

    /** The extra under which a screen names the screen that opened it. */
    private const val CALLING_ACTIVITY_KEY = "calling_activity_key"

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
        // This changes the resources' own configuration object in place, and updateConfiguration
        // then applies it. Views already drawn keep their old text.
        configuration.locale = Locale(language)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /** The user's choice of language: kept for the next starts (TunedApplication reads it) and shown now. */
    fun setLocale(context: Context, language: String) {
        // The file name and the "language" key must match wherever the choice is read at start-up.
        PreferenceStore(context, context.packageName + "_application").putString("language", language)
        setLanguage(context, language)
        // The application context has its own resources, so it is set too. Otherwise text loaded
        // through it stays in the old language.
        setLanguage(context.applicationContext, language)
    }

    fun startService(context: Context, service: KClass<out Service>, init: Intent.() -> Unit = {}) {
        // init runs on the intent before it is sent, to add an action or extras.
        context.startService(Intent(context, service.java).apply(init))
    }

    fun bindService(context: Context, service: KClass<out Service>, connection: ServiceConnection, flags: Int) =
            context.bindService(Intent(context, service.java), connection, flags)

    fun startActivity(context: Context, activity: KClass<out Activity>, init: Intent.() -> Unit = {}) {
        context.startActivity(Intent(context, activity.java).apply(init))
    }

    fun startActivityForResult(activity: Activity, target: KClass<out Activity>, requestCode: Int, init: Intent.() -> Unit = {}) {
        activity.startActivityForResult(Intent(activity, target.java).apply(init), requestCode)
    }

    fun startForResult(activity: Activity, target: KClass<out Activity>, requestCode: Int, init: Intent.() -> Unit = {}) =
            startActivityForResult(activity, target, requestCode, init)

    /** Opens the screen and closes this one. */
    fun navigate(activity: Activity, target: KClass<out Activity>, init: Intent.() -> Unit = {}) {
        startActivity(activity, target, init)
        // Finished after the start, so going back does not return to this screen.
        activity.finish()
    }

    fun callingActivityKey(activity: Activity): String = CALLING_ACTIVITY_KEY

    fun openUrl(context: Context, url: String) = openUri(context, Uri.parse(url))

    fun openUri(context: Context, uri: Uri) {
        // NEW_TASK lets this start from a context that is not an Activity. It throws when no app
        // handles the URI.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun share(context: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser shows the title. NEW_TASK is added for the same reason as in openUri.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens the app as its launcher icon does. */
    fun launchIntent(context: Context): PendingIntent = PendingIntent.getActivity(context, 0,
            context.packageManager.getLaunchIntentForPackage(context.packageName), 0)

    /** Sends the action to the music service. */
    fun mediaActionIntent(context: Context, action: String): PendingIntent = PendingIntent.getService(context,
            action.hashCode(), Intent(context, MusicPlayerServiceImpl::class.java).setAction(action), 0)

    fun buildNotification(context: Context, build: NotificationCompat.Builder.() -> Unit): Notification =
            NotificationCompat.Builder(context, "").apply(build).build()

    fun statusBarHeight(activity: Activity) = dimension(activity, "status_bar_height")

    fun getStatusBarHeight(context: Context) = dimension(context, "status_bar_height")

    fun navigationBarHeight(activity: Activity) = dimension(activity, "navigation_bar_height")

    fun actionBarHeight(activity: Activity): Int {
        val value = TypedValue()
        // Returns 0 when the theme has no actionBarSize. For example, 56dp at density 3 gives
        // 168px.
        return if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics) else 0
    }

    fun toolbarHeight(activity: Activity) = actionBarHeight(activity)

    /** The side of the square artwork: the screen's width. */
    fun getArtworkSize(context: Context) = context.resources.displayMetrics.widthPixels

    /**
     * With attach true this returns the parent, otherwise the new view. The parent supplies layout
     * params either way.
     */
    fun inflate(context: Context, layoutId: Int, parent: ViewGroup, attach: Boolean): View =
            LayoutInflater.from(context).inflate(layoutId, parent, attach)

    fun showToast(context: Context, message: Int, duration: Int = Toast.LENGTH_SHORT) =
            Toast.makeText(context, message, duration).show()

    fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) =
            Toast.makeText(context, message, duration).show()

    fun showMessage(activity: Activity, message: Int) = showToast(activity, message, Toast.LENGTH_LONG)

    fun showDialog(context: Context, build: AlertDialog.Builder.() -> Unit): AlertDialog = showAlertDialog(context, build)

    fun showAlertDialog(context: Context, build: AlertDialog.Builder.() -> Unit): AlertDialog =
            AlertDialog.Builder(context).apply(build).show()

    /** A system dimension in pixels, or 0 when the system has none of that name. */
    private fun dimension(context: Context, name: String): Int {
        // The "android" package makes this look up system resources, not the app's.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id == 0) 0 else context.resources.getDimensionPixelSize(id)
    }
}
