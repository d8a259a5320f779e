/*
 * Builds a player sheet that, when its content area is tapped, closes and opens the player
 * settings screen.
 */
package com.galraro.presentation.dialog.player

import android.content.Context
import com.galraro.android.nada.R
import com.galraro.presentation.common.extension.startActivity
import com.galraro.presentation.player.view.PlayerSettingActivity
import com.galraro.presentation.shared.dialog.PlayerSheet

/** The playback options: a sheet that leads to the player's settings. */
class PlaybackOptionsDialog(context: Context) : PlayerSheet(context, R.string.player_settings) {
    init {
        // When the sheet has no content view, no click handler is set; otherwise the sheet is
        // dismissed before the settings screen starts.
        findViewById<android.view.View>(android.R.id.content)?.setOnClickListener {
            dismiss()
            startActivity(context, PlayerSettingActivity::class)
        }
    }
}
