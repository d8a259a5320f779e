package com.galraro.presentation.common.extensions

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.galraro.android.nada.R
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.contents.view.ContentActivity
import java.io.Serializable
import kotlin.reflect.KClass

/** The extra key under which a screen names the screen it goes back to. */
val backActivity: String get() = "back_activity_key"

/** Puts each pair as an extra of its value's type (a null value puts nothing). */
fun Intent.addExtras(vararg pairs: Pair<String, Any?>): Intent {
    // Pairs apply in order; a repeated key keeps the last value.
    for ((key, value) in pairs) {
        // Int is tried before Serializable, so a boxed number keeps its own type; any other type
        // throws, naming the key.
        when (value) {
            null -> {}
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is String -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            else -> throw IllegalArgumentException("extra $key: ${value.javaClass} cannot go in an intent")
        }
    }
    return this
}

/**
 * These names all do the same as addExtras.
 */
fun Intent.addExtra(pair: Pair<String, Any?>) = addExtras(pair)
fun Intent.putExtraPairs(vararg pairs: Pair<String, Any?>) = addExtras(*pairs)
fun Intent.putExtras(vararg pairs: Pair<String, Any?>) = addExtras(*pairs)
fun Intent.putArg(pair: Pair<String, Any?>) = addExtras(pair)
fun Intent.withExtras(vararg pairs: Pair<String, Any?>) = addExtras(*pairs)

/** Puts the pairs in the bundle, each as its value's type. */
fun withArgs(bundle: Bundle, vararg pairs: Pair<String, Any?>): Bundle {
    // Goes through an Intent for the typing; with no pairs the bundle stays as it was.
    bundle.putAll(Intent().addExtras(*pairs).extras ?: Bundle())
    return bundle
}

/**
 * The KClass forms all go through DialogHelper.
 */
fun Context.startActivity(activity: KClass<out Activity>, init: Intent.() -> Unit = {}) =
        DialogHelper.startActivity(this, activity, init)

/**
 * This form starts the intent as built, adding no new-task flag.
 */
inline fun <reified T : Activity> Context.startActivity(intentBy: Intent.() -> Unit = {}) =
        startActivity(Intent(this, T::class.java).apply(intentBy))

fun Activity.startActivityForResult(activity: KClass<out Activity>, requestCode: Int, init: Intent.() -> Unit = {}) =
        DialogHelper.startActivityForResult(this, activity, requestCode, init)

fun Activity.openActivity(activity: KClass<out Activity>, init: Intent.() -> Unit = {}) =
        DialogHelper.startActivity(this, activity, init)

fun Context.startService(service: KClass<out Service>, init: Intent.() -> Unit = {}) =
        DialogHelper.startService(this, service, init)

fun Context.bindService(service: KClass<out Service>, connection: ServiceConnection, flags: Int) =
        DialogHelper.bindService(this, service, connection, flags)

/**
 * Opens a link: the app's content links (https://<route_host>/contents/<key>) open the content
 * screen; its other links are not sent out again (they would come back to the splash); any other
 * goes to whatever handles it.
 */
fun Context.openUri(uri: Uri?) {
    if (uri == null) return
    val route = uri.host == getString(R.string.route_host)
    // Only the first path segment is checked; a contents link opens ContentActivity with the whole
    // uri as its data.
    if (route && uri.pathSegments.firstOrNull() != "contents") return
    val intent = if (route) Intent(this, ContentActivity::class.java).setData(uri) else Intent(Intent.ACTION_VIEW, uri)
    // A new task is needed to start an activity from outside one.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
