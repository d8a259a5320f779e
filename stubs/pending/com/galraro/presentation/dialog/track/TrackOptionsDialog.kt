/*
 * Build placeholder until issue 13 brings the real one: the track options dialog the favourite
 * songs open from a row; it shows nothing yet.
 */
package com.galraro.presentation.dialog.track

import android.content.Context

class TrackOptionsDialog(context: Context, trackId: Int) {
    fun show() {}
}
