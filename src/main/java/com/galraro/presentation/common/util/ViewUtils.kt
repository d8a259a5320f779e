package com.galraro.presentation.common.util

import android.content.Context
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.wang.avi.AVLoadingIndicatorView

/** The screens' small view chores: toolbars, showing and hiding, the keyboard, text fields. */
object ViewUtils {

    /** The app's toolbar look: no inset before the title. */
    fun styleToolbar(toolbar: Toolbar) = toolbar.setContentInsetsRelative(0, 0)

    fun setUp(toolbar: Toolbar) = styleToolbar(toolbar)

    fun setupToolbar(toolbar: Toolbar) = styleToolbar(toolbar)

    fun hide(view: View) {
        // GONE also gives up the view's space, unlike INVISIBLE.
        view.visibility = View.GONE
    }

    fun hideLoadingIndicator(view: View) = hide(view)

    fun fadeIn(view: View) {
        // Alpha is reset first so the fade starts from transparent, even if the view was left
        // shown.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).start()
    }

    fun fadeOut(view: View) {
        // The view keeps its space until the fade ends. Alpha stays 0, so showing it again needs
        // fadeIn, not just VISIBLE.
        view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }.start()
    }

    /**
     * Flag 0 hides the keyboard however it was opened. Any view in the window will do.
     */
    fun hideKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun textOf(editText: EditText): String = editText.text.toString()
}

/** The app's toolbar look, as ViewUtils.styleToolbar gives it. */
fun Toolbar.prepare() = ViewUtils.styleToolbar(this)

/** A loading indicator made ready for what replaces it: hidden. */
fun AVLoadingIndicatorView.prepare() = ViewUtils.hide(this)
