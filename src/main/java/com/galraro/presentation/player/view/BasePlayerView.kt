/*
 * Maps the PlayerContentView calls onto open hooks that subclasses override: updateMetadata and
 * updatePlaybackState pass the controller on to onMetadataChanged and onPlaybackStateChanged, and
 * onDetach runs onDestroy. The dialog calls do nothing here.
 */
package com.galraro.presentation.player.view

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.util.AttributeSet
import android.widget.FrameLayout

/** The player sheet's contents: each shows the session's metadata and playback state its way. */
open class BasePlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), PlayerContentView {

    open fun onMetadataChanged(mediaController: MediaControllerCompat) {}

    open fun onPlaybackStateChanged(mediaController: MediaControllerCompat) {}

    open fun onStart() {}

    open fun onStop() {}

    open fun onDestroy() {}

    override fun updateMetadata(mediaController: MediaControllerCompat) = onMetadataChanged(mediaController)

    override fun updatePlaybackState(mediaController: MediaControllerCompat) = onPlaybackStateChanged(mediaController)

    override fun dismissDialogs() {}

    override fun resetDialogs() {}

    /**
     * Subclasses hear of being detached only through onDestroy.
     */
    override fun onDetach() = onDestroy()
}
