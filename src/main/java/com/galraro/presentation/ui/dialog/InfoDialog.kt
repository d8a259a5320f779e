/*
 * An alert titled with the app name, whose message is the version name from SystemInformation,
 * with an OK button that dismisses it.
 */
package com.galraro.presentation.ui.dialog

import android.content.Context
import android.support.v7.app.AlertDialog
import com.galraro.android.nada.R
import com.galraro.android.util.SystemInformation

/** The app's name and version. */
class InfoDialog(context: Context) : AlertDialog(context) {
    init {
        setTitle(R.string.app_name)
        setMessage(SystemInformation.getVersionName(context))
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
    }
}
