/*
 * Build placeholder until issue 13 brings the real one: the track options dialog the landing
 * screen's song results open; it shows nothing yet.
 */
package com.galraro.presentation.track.options

import android.content.Context

class TrackOptionsDialog(ctx: Context, trackId: Int) {
    fun show() {}
}
