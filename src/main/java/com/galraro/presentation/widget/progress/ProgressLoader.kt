package com.galraro.presentation.widget.progress

import android.app.ProgressDialog
import android.content.Context

/** The one loading dialog the screens show while they fetch what a tap opens. */
@Suppress("DEPRECATION")
object ProgressLoader {

    private var dialog: ProgressDialog? = null

    fun show(context: Context) {
        // Any dialog already up is dismissed first, so at most one shows, in the last caller's
        // context.
        hide()
        // It is indeterminate and not cancelable, so the user cannot dismiss it; only hide() does.
        dialog = ProgressDialog.show(context, null, null, true, false)
    }

    fun hide() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    // The same dialog under the names the content and feed views call it by.
    fun start(context: Context) = show(context)
    fun stop() = hide()
    fun showProgress(context: Context) = show(context)
    fun track() = hide()
}
