/*
 * Builds a bottom sheet whose only content is a TextView with the given string resource, padded by
 * 24 dp turned into pixels with the screen density.
 */
package com.galraro.presentation.shared.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.widget.TextView

/** A sheet over the player with one message. */
open class PlayerSheet(context: Context, message: Int) : BottomSheetDialog(context) {
    init {
        val padding = (context.resources.displayMetrics.density * 24).toInt()
        setContentView(TextView(context).apply { setText(message); setPadding(padding, padding, padding, padding) })
    }
}
