package com.galraro.presentation.base

import android.app.Activity
import android.view.inputmethod.InputMethodManager

/** Follows a screen's lifecycle for the screen itself: the keyboard does not outlive it in the background. */
class ActivityAwareHandler(private val activity: Activity) : LifecycleHandler {
    override fun onPause() {
        // No focused view means no keyboard to hide; the token is the focused view's.
        val focus = activity.currentFocus ?: return
        (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(focus.windowToken, 0)
    }
}
