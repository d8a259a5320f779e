package com.galraro.presentation.player.view

import android.support.v4.media.session.MediaControllerCompat

/** A content of the player sheet (collapsed or expanded), kept in step with the music session. */
interface PlayerContentView {
    fun updateMetadata(mediaController: MediaControllerCompat)
    fun updatePlaybackState(mediaController: MediaControllerCompat)
    fun dismissDialogs()
    fun resetDialogs()
    /**
     * This is called when the content leaves the sheet; BasePlayerView turns it into onDestroy.
     */
    fun onDetach()
}
