/*
 * Drives the collapsed mini player from media session callbacks. onMetadataChanged fills the
 * title, subtitle, progress range, station-type overlay and art. onPlaybackStateChanged advances
 * the progress bar and swaps between the loading indicator and a play or pause button. The last
 * art URL, position and state are cached so repeated callbacks skip redundant work. Button clicks
 * start MusicPlayerServiceImpl with an action string, and the image manager is injected in the
 * constructor before any callback can use it.
 */
package com.galraro.presentation.player.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.common.extensions.artUrl
import com.galraro.common.extensions.artist
import com.galraro.common.extensions.duration
import com.galraro.common.extensions.stationType
import com.galraro.common.extensions.title
import com.galraro.data.download.ImageManager
import com.galraro.presentation.common.extensions.findViewOrNull
import com.galraro.presentation.common.extensions.startService
import com.galraro.service.music.MusicPlayerServiceImpl
import com.galraro.service.music.model.Station.StationType

import javax.inject.Inject

/**
 * View used as content of the collapsed music player, exposing mini media controls
 */
open class CollapsedPlayerContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasePlayerView(context, attrs) {

    /**
     * Holds the last art URL sent to the image manager. Repeated metadata with the same URL
     * neither reloads the image nor flashes the placeholder again; a null URL leaves both the art
     * and this field unchanged.
     */
    private var stationArtUrl: String? = null
    /**
     * Starts at -1 so the first reported position, even 0, always differs and is written to the
     * bar.
     */
    protected var lastPlaybackPosition: Long = -1L
    /**
     * -1 matches none of the PlaybackStateCompat state constants, so the first state callback
     * always runs the UI switch below.
     */
    protected var lastPlaybackState: Int = -1

    @Inject lateinit var imageManager: ImageManager

    /**
     * Each view is looked up on first access and cached. The !! throws if the layout lacks the id
     * or if it is read before inflation, so these must not be touched from the constructor.
     */
    private val playerTitle by lazy { findViewOrNull(R.id.playerTitle)!! as TextView }
    private val playerSubtitle by lazy { findViewOrNull(R.id.playerSubtitle)!! as TextView }
    private val stationArtContainer by lazy { findViewOrNull(R.id.artContainer)!! as FrameLayout }
    private val stationArt by lazy { findViewOrNull(R.id.stationArt)!! as ImageView }
    private val songProgress by lazy { findViewOrNull(R.id.songProgress)!! as ProgressBar }
    private val trackLoadingBar by lazy { findViewOrNull(R.id.loadingTrack)!! as FrameLayout }
    private val playbackButtons by lazy { findViewOrNull(R.id.playbackButtons)!! }
    private val playButton by lazy { findViewOrNull(R.id.playButton)!! as ImageButton }

    init {
        // The layout preview runs without the real application, so the cast and injection are
        // skipped there. imageManager then stays uninitialized and must not be used in edit mode.
        if (!isInEditMode) (context.applicationContext as TunedApplication)
                .applicationComponent
                .inject(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the first child of the loading container is tinted, and only when it is a
        // ProgressBar; any other child keeps its own colors.
        trackLoadingBar.getChildAt(0).let { loadingBar ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Tint lists exist from Lollipop on, so older devices get the same primary color
                // through an SRC_IN color filter on the drawables instead.
                songProgress.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary))
                if (loadingBar is ProgressBar) {
                    loadingBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary))
                }
            } else {
                songProgress.progressDrawable.setColorFilter(ContextCompat.getColor(context,
                        R.color.primary),
                        PorterDuff.Mode.SRC_IN)
                if (loadingBar is ProgressBar) {
                    loadingBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context,
                            R.color.primary),
                            PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    override fun onMetadataChanged(mediaController: MediaControllerCompat) {
        mediaController.metadata?.let { metadata ->
            playerTitle.text = metadata.title()
            // Artist "A" with queue title "Q" gives "A - Q"; without a queue title it is just "A".
            // With no artist the subtitle is empty, even if a queue title exists.
            playerSubtitle.text = metadata.artist()?.let { artist ->
                if (mediaController.queueTitle != null) {
                    "$artist - ${mediaController.queueTitle}"
                } else {
                    artist
                }
            } ?: ""
            // A new track starts from zero. A following playback callback at position 0 is then
            // skipped as unchanged.
            lastPlaybackPosition = 0
            songProgress.progress = 0
            // Progress is measured in the same unit as the duration, so the bar fills when the
            // playback position reaches the track length; a missing duration leaves the bar empty.
            songProgress.max = metadata.duration()?.toInt() ?: 0
            // A missing station type and any type other than the two artist kinds clear the
            // overlay, so one from a previous station never lingers.
            metadata.stationType()?.let { stationType ->
                when (stationType) {
                    StationType.SINGLE_ARTIST -> {
                        stationArtContainer.foreground = ContextCompat.getDrawable(context, R.drawable.overlay_artist_shuffle)
                    }
                    StationType.ARTIST -> {
                        stationArtContainer.foreground = ContextCompat.getDrawable(context, R.drawable.overlay_artist_and_similar)
                    }
                    else -> {
                        stationArtContainer.foreground = null
                    }
                }
            } ?: run {
                stationArtContainer.foreground = null
            }
            metadata.artUrl()?.let { artUrl ->
                if (artUrl != stationArtUrl) {
                    // The placeholder is shown at once, so the previous station's art is not
                    // visible while the new image loads at the player image size.
                    stationArt.setImageResource(R.drawable.placeholder_station_art)
                    val largestImageSize = context.resources.getDimensionPixelSize(R.dimen.player_image_size)
                    imageManager.with(this).load(artUrl)
                            .resize(largestImageSize)
                            .into(stationArt)
                    stationArtUrl = artUrl
                }
            }
        }
    }

    override fun onPlaybackStateChanged(mediaController: MediaControllerCompat) {
        mediaController.playbackState?.let { playbackState ->
            val metadata = mediaController.metadata
            // Position and max share one unit, so the bar fills as the position nears the
            // duration. toInt truncates, which is harmless for track-length values.
            if (playbackState.position != lastPlaybackPosition) {
                songProgress.progress = playbackState.position.toInt()
                lastPlaybackPosition = playbackState.position
            }
            // Visibility and button wiring change only on a state transition; position-only
            // updates leave them alone.
            if (playbackState.state != lastPlaybackState) {
                when (playbackState.state) {
                    PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED -> {
                        trackLoadingBar.visibility = View.GONE
                        playbackButtons.visibility = View.VISIBLE
                        playButton.visibility = View.VISIBLE
                        playButton.setImageResource(R.drawable.ic_play)
                        playButton.isClickable = true
                        playButton.setOnClickListener {
                            context.startService(MusicPlayerServiceImpl::class) { action = "action_play" }
                        }
                    }
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        // With no metadata yet, the view shows the placeholder art, the queue
                        // title and a loading text. Existing metadata is left as displayed.
                        metadata?.let {} ?: run {
                            stationArt.setImageResource(R.drawable.placeholder_station_art)

                            playerTitle.text = mediaController.queueTitle
                            playerSubtitle.text = context.getString(R.string.player_loading)
                        }
                        trackLoadingBar.visibility = View.VISIBLE
                        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does
                        // not jump while the loading bar shows.
                        playbackButtons.visibility = View.INVISIBLE
                    }
                    PlaybackStateCompat.STATE_ERROR -> {
                        trackLoadingBar.visibility = View.GONE
                        playbackButtons.visibility = View.VISIBLE
                        // An app error leaves play enabled so the user can retry. Every other
                        // error code shows a disabled icon and makes the button unclickable. The
                        // old click listener stays attached, but isClickable set to false blocks
                        // its clicks.
                        if (playbackState.errorCode == PlaybackStateCompat.ERROR_CODE_APP_ERROR) {
                            playButton.setImageResource(R.drawable.ic_play)
                            playButton.isClickable = true
                            playButton.setOnClickListener {
                                context.startService(MusicPlayerServiceImpl::class) { action = "action_play" }
                            }
                        } else {
                            playButton.setImageResource(R.drawable.ic_play_disabled)
                            playButton.isClickable = false
                        }
                    }
                    else -> {
                        // Every other state, including playing, connecting and STATE_NONE, is
                        // treated as active and offers pause.
                        trackLoadingBar.visibility = View.GONE
                        playbackButtons.visibility = View.VISIBLE
                        playButton.visibility = View.VISIBLE
                        playButton.setImageResource(R.drawable.ic_pause)
                        playButton.isClickable = true
                        playButton.setOnClickListener {
                            context.startService(MusicPlayerServiceImpl::class) { action = "action_pause" }
                        }
                    }
                }
                // The state is recorded only after the UI has switched, so the next callback with
                // the same state is ignored.
                lastPlaybackState = playbackState.state
            }
        }
    }
}
