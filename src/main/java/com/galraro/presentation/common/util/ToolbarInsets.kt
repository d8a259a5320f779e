package com.galraro.presentation.common.util

import android.support.v7.widget.Toolbar

/** Moves a toolbar drawn under the status bar down by the bar's height. */
fun Toolbar.applyInsets() {
    // Adds to the current top padding, so a second call moves the toolbar down twice.
    setPadding(paddingLeft, paddingTop + DialogHelper.getStatusBarHeight(context), paddingRight, paddingBottom)
}
