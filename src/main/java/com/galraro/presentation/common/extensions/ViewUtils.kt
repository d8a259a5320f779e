/*
 * Gives screens short extension calls for common view chores: dp to pixel conversion, screen
 * width, inflating, finding views, fading, hiding the keyboard and loading indicators, toolbar
 * styling, system bar heights, reading an EditText, picking a localised string, and showing
 * dialogs and toasts. Most of these only forward to the shared ViewUtils and DialogHelper objects,
 * so the screen can call them on the receiver. Several are aliases of one call; for example,
 * setupToolbar, setUp and applyFont all reach ViewUtils.styleToolbar. None of them keeps any
 * state.
 */
package com.galraro.presentation.common.extensions

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.galraro.data.util.LocalisedString
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.wang.avi.AVLoadingIndicatorView
import java.util.Locale

/**
 * Scales by the display density, then truncates with toInt. For example, 20 dp at density 1.5
 * gives 30 px, and 3 dp at 1.5 gives 4.5, which becomes 4.
 */
fun Resources.dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()

val Context.screenWidth: Int get() = resources.displayMetrics.widthPixels

/**
 * attachToRoot is true, so the inflated layout is added to this group and the View returned is the
 * group itself, not the layout's root.
 */
fun ViewGroup.inflate(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, true)

/** The first view under this group (itself included) whose tag is that string. */
fun ViewGroup.findChildWithTag(tag: String): View? = findViewWithTag(tag)

fun View.findViewOrNull(id: Int): View? = findViewById(id)

fun View.fadeOut() = ViewUtils.fadeOut(this)

fun View.hideKeyboard() = ViewUtils.hideKeyboard(this)

fun AVLoadingIndicatorView.hideIndicator() = ViewUtils.hide(this)

fun AVLoadingIndicatorView.hideLoadingIndicator() = ViewUtils.hide(this)

fun Toolbar.setupToolbar() = ViewUtils.styleToolbar(this)

/**
 * Makes the toolbar this activity's support action bar, then gives it the zero content inset that
 * ViewUtils.styleToolbar sets.
 */
fun AppCompatActivity.setupToolbar(toolbar: Toolbar) {
    setSupportActionBar(toolbar)
    ViewUtils.styleToolbar(toolbar)
}

fun Toolbar.setUp() = ViewUtils.styleToolbar(this)

fun Toolbar.applyFont() = ViewUtils.styleToolbar(this)

/** The size of the toolbar's title text in pixels. */
fun Toolbar.textSizeOf(): Float = (0 until childCount).map { getChildAt(it) }.filterIsInstance<TextView>()
        .firstOrNull()?.textSize ?: resources.dpToPx(20).toFloat()

val Activity.statusBarHeight: Int @JvmName("statusBarHeightProperty") get() = DialogHelper.statusBarHeight(this)

fun Activity.statusBarHeight(): Int = DialogHelper.statusBarHeight(this)

fun Activity.navigationBarHeight(): Int = DialogHelper.navigationBarHeight(this)

fun Activity.getStatusBarHeight(): Int = DialogHelper.statusBarHeight(this)

fun Activity.getNavigationBarHeight(): Int = DialogHelper.navigationBarHeight(this)

fun EditText.text(): String = text.toString()

fun EditText.textOf(): String = text.toString()

fun EditText.textValue(): String = text.toString()

/** The value in the app's current language, else the first one given. */
fun List<LocalisedString>.localised(context: Context): String? {
    // Reads the resources' configured locale, which DialogHelper.setLanguage sets. It falls back
    // to the JVM default only when that locale is null.
    val language = context.resources.configuration.locale?.language ?: Locale.getDefault().language
    // Matches the language case-insensitively, and the first match wins over duplicates. With no
    // match, the first entry's value is returned; an empty list gives null. For example, locale
    // "de" with entries en and fr gives en's value.
    return (firstOrNull { it.language.equals(language, true) } ?: firstOrNull())?.value
}

fun List<LocalisedString>.translate(context: Context): String? = localised(context)

fun Context.showAlertDialog(build: AlertDialog.Builder.() -> Unit): AlertDialog = DialogHelper.showAlertDialog(this, build)

fun Activity.showDialog(build: AlertDialog.Builder.() -> Unit): AlertDialog = DialogHelper.showAlertDialog(this, build)

fun Activity.showMessage(message: Int) = DialogHelper.showMessage(this, message)

fun Context.showToast(title: String? = null, message: Int? = null) {
    // A title wins over a message id. When both are null, the Elvis chain returns before any toast
    // is made.
    val text = title ?: message?.let { getString(it) } ?: return
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context.show(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

