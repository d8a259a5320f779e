/*
 * Full-screen player view that copies a media controller's metadata and playback state into its
 * widgets and turns button taps into service intents or presenter calls. The injected presenter is
 * attached and started in the constructor, and then calls back through the View2 and ViewCallbacks
 * methods below to show dialogs, toasts, the star state, the blurred art and the lyric panel. The
 * last* fields cache the most recent station key, art URL, action mask and shuffle and repeat
 * modes, so that each update rebinds only the widgets whose source value changed. isSeeking and
 * the lyric fields track the user's seek-bar drags and lyric scrolling so that playback updates
 * don't override the user's input.
 */
package com.galraro.presentation.player.view

import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.common.media.MediaMetadataUtils
import com.galraro.data.track.model.LyricRow
import com.galraro.presentation.common.MusicServiceConnection
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.dialog.player.AdDialog
import com.galraro.presentation.dialog.player.PlaybackOptionsDialog
import com.galraro.presentation.player.contract.PlayerContract
import com.galraro.service.music.MusicPlayerService
import com.galraro.service.music.MusicPlayerServiceImpl
import com.galraro.service.music.model.MusicServiceConstants
import kotlinx.android.synthetic.main.view_expanded_player.view.*
import org.jetbrains.anko.imageBitmap
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The expanded player content view.
 */
class ExpandedPlayerContentView : CollapsedPlayerContentView, PlayerContract.View2, PlayerContract.ViewCallbacks {
    /**
     * Injected in the constructor before attach; in edit mode injection is skipped and the
     * property stays uninitialized.
     */
    @Inject lateinit var presenter: PlayerContract

    /**
     * True from onStartTrackingTouch until onStopTrackingTouch; while set, playback updates leave
     * the seek bar and the elapsed-time label alone.
     */
    private var isSeeking = false


    /**
     * Updated as soon as a load starts, not when it finishes, so a second metadata update with the
     * same URL doesn't start another load.
     */
    private var lastArtUrl: String? = null
    /**
     * Holds the station key, not a song id; it starts as null so the first metadata update always
     * runs the full rebind.
     */
    private var lastMediaId: String? = null
    /**
     * Starts at -1 so that the first playback state runs the control setup, unless its action mask
     * happens to be -1 as well.
     */
    private var lastPlaybackActions = -1L
    /**
     * -1 equals PlaybackStateCompat.SHUFFLE_MODE_INVALID (and REPEAT_MODE_INVALID below), so an
     * invalid mode on the first update leaves the button tint untouched.
     */
    private var lastShuffleMode = -1
    private var lastRepeatMode = -1

    /**
     * Flipped after each lyric-button click and passed to the presenter before the flip, so the
     * presenter gets the state from before the click; reset to false on a station change.
     */
    private var isLyricVisible = false
    /**
     * Set while the user drags the lyric list, and cleared 5 s after scrolling goes idle; while it
     * is set, lyric updates store their target row without scrolling to it.
     */
    private var isUserScrolling = false
    /**
     * Row the lyric list should follow, already shifted and clamped by the adapter callback in
     * showLyrics.
     */
    private var lyricPosition = 0

    /**
     * Created on the constructing thread's looper; it only carries the delayed lyric follow-up,
     * which a new drag cancels.
     */
    private val handler = Handler()

    /**
     * JvmOverloads produces the one- and two-argument constructors that layout inflation needs;
     * the layout preview skips injection and the presenter calls.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        if (!isInEditMode) {
            val app = context.applicationContext as TunedApplication
            app.applicationComponent.inject(this)

            presenter.attach(this, this)
            presenter.start(null)
        }
    }


    /**
     * Called when this view is started/resumed.
     */
    override fun onStart() {
        presenter.resume()
    }

    /**
     * Called when this view is stopped/paused.
     */
    override fun onStop() {
        presenter.pause()
    }

    /**
     * Called when this view is destroyed.
     */
    override fun onDestroy() {
        presenter.destroy()
    }


    /**
     * Sizes the view to the screen and tints the progress widgets with the primary color. API 21+
     * uses tint lists, takes the full height and pads the toolbar down by the status-bar height.
     * Older APIs use SRC_IN color filters and subtract the status bar from the height instead. For
     * example, a 1920 px screen with a 63 px status bar gives 1857 px below API 21.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        if (!isInEditMode) {
            // Read from the system display metrics, not from the parent's size, so the height
            // doesn't depend on the layout pass.
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            // Only the first child of loadingTrack is tinted, and only when it is a ProgressBar.
            val loadingView = loadingTrack.getChildAt(0)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutParams.height = screenHeight

                // Tint the progress bar with the primary color.
                songProgress.progressTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context, R.color.primary)
                )

                if (loadingView is ProgressBar) {
                    loadingView.indeterminateTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.primary)
                    )
                }

                // Increase the size of the toolbar to compensate for status bar.
                findViewById<FrameLayout>(R.id.expanded_player_toolbar)!!.setPadding(
                        0, DialogHelper.getStatusBarHeight(context), 0, 0
                )
            } else {
                val realScreenHeight = screenHeight - DialogHelper.getStatusBarHeight(context)

                layoutParams.height = realScreenHeight

                // Tint the progress bar with the primary color.
                songProgress.progressDrawable.setColorFilter(
                        ContextCompat.getColor(context, R.color.primary),
                        PorterDuff.Mode.SRC_IN
                )

                if (loadingView is ProgressBar) {
                    loadingView.indeterminateDrawable.setColorFilter(
                            ContextCompat.getColor(context, R.color.primary),
                            PorterDuff.Mode.SRC_IN
                    )
                }
            }
        }
    }

    /**
     * Runs the full rebind only when the station key changes or is null; the rating section at the
     * end runs on every call. Metadata updates that keep the same non-null key therefore refresh
     * only the like and dislike buttons.
     */
    override fun onMetadataChanged(mediaController: MediaControllerCompat) {
        val metadata = mediaController.metadata ?: return

        val mediaId = MediaMetadataUtils.getStationKey(metadata)
        if (mediaId == null || mediaId != lastMediaId) {
            // A null or blank key reaches this check and takes the else branch, which hides the
            // share button and the skip counter.
            if (!mediaId.isNullOrBlank()) {
                val stationId = MediaMetadataUtils.getStationId(metadata)

                presenter.onTrackChanged()
                playerShareStation.visibility = View.VISIBLE
                // The click handler captures this update's station id and controller, so sharing
                // uses the station that was current when the listener was set.
                playerShareStation.setOnClickListener {
                    DialogHelper.share(
                            context,
                            context.getString(R.string.share_station_title, mediaController.queueTitle),
                            "https://${context.getString(R.string.route_host)}/stations/$stationId"
                    )
                }
            } else {
                playerSkipsRemaining.visibility = View.GONE
                playerShareStation.visibility = View.GONE
            }

            // Disable the like/dislike buttons for album and artist shuffle stations.
            val stationType = MediaMetadataUtils.getStationType(metadata)
            // ALBUM and ARTIST_SHUFFLE hide the overlay and disable rating; the two artist types
            // show their own overlay; any other type hides the overlay and re-enables rating.
            when (stationType) {
                MusicServiceConstants.StationType.ALBUM,
                MusicServiceConstants.StationType.ARTIST_SHUFFLE -> {
                    stationArtOverlay.visibility = View.GONE
                    setLikeEnabled(false)
                }
                MusicServiceConstants.StationType.SINGLE_ARTIST -> {
                    stationArtOverlay.setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.overlay_expanded_artist_shuffle)
                    )
                    stationArtOverlay.visibility = View.VISIBLE
                    setLikeEnabled(true)
                }
                MusicServiceConstants.StationType.ARTIST -> {
                    stationArtOverlay.setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.overlay_expanded_artist_and_similar)
                    )
                    stationArtOverlay.visibility = View.VISIBLE
                    setLikeEnabled(true)
                }
                else -> {
                    stationArtOverlay.visibility = View.GONE
                    setLikeEnabled(true)
                }
            }

            // Called after the like buttons are enabled or disabled for the station type, so the
            // presenter's response sees that state.
            presenter.onMetadataLoaded()

            // Update the song progress bar.
            lastPlaybackPosition = 0
            songProgress.progress = 0

            songProgressTime.text = "0:00"

            // A missing duration, such as for a live stream, is treated as zero.
            val duration = MediaMetadataUtils.getDuration(metadata) ?: 0L

            // Int conversion keeps the millisecond value for any duration up to Int.MAX_VALUE; the
            // same max is set on the seek bar below.
            songProgress.max = duration.toInt()

            // Shows minutes modulo 60 and seconds modulo 60, so hours are dropped: 3,725,000 ms is
            // 62 min 5 s and displays as "2:05"; a missing duration shows "0:00".
            songMaxTime.text = String.format(
                    "%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1))

            songSeekBar.progress = 0
            songSeekBar.max = duration.toInt()

            // Update the station art and text.
            playerTitle.text = mediaController.queueTitle
            songName.text = MediaMetadataUtils.getTitle(metadata)
            songArtist.text = MediaMetadataUtils.getArtist(metadata)

            val artUrl = MediaMetadataUtils.getArtUrl(metadata)
            // An empty URL leaves the previous art in place and keeps lastArtUrl unchanged.
            if (!artUrl.isNullOrEmpty() && artUrl != lastArtUrl) {
                // Load the image if the new image url is not empty and different from the last
                // known image url.
                val artworkSize = DialogHelper.getArtworkSize(context)

                // The second load starts only from the first one's completion callback; its bitmap
                // goes to both the blurred background and the presenter.
                imageManager
                        .with(this)
                        .load(artUrl)
                        .resize(artworkSize)
                        .into(stationArt) {
                            // Once the art is shown, load it again as a bitmap for the blurred background.
                            imageManager
                                    .with(this)
                                    .load(artUrl)
                                    .resize(artworkSize)
                                    .loadBitmap {
                                        setBlurBitmap(it)
                                        presenter.onBlurBitmapReady(it)
                                    }
                        }

                lastArtUrl = artUrl
            }

            //hide lyric
            isLyricVisible = false
            flLyric.visibility = View.GONE
            flBlurBackground.visibility = View.GONE
            presenter.onLyricReset()

            //check lyric show button
            if (MediaMetadataUtils.hasLyrics(metadata)) {
                btLyric.visibility = View.VISIBLE
                // The song id is read from the metadata captured in this call, not from the
                // controller at click time.
                btLyric.setOnClickListener {
                    presenter.onLyricClicked(isLyricVisible, MediaMetadataUtils.getSongId(metadata))

                    isLyricVisible = !isLyricVisible
                }
            } else {
                btLyric.visibility = View.GONE
            }

            // Without a click URI the art stops being clickable; a listener set for an earlier
            // station stays attached but does not fire while the view is not clickable.
            val clickUri = MediaMetadataUtils.getClickUri(metadata)
            if (clickUri.isNullOrEmpty()) {
                stationArt.isClickable = false
            } else {
                stationArt.isClickable = true
                stationArt.setOnClickListener {
                    val uri = Uri.parse(clickUri)
                    DialogHelper.openUri(context, uri)
                }
            }
            // The presenter gets the song id before the star listener is replaced, so it can
            // update the star with setStarred for the new song.
            presenter.onMediaIdChanged(MediaMetadataUtils.getSongId(metadata))
            playerStar.setOnClickListener {
                presenter.onStarClicked(MediaMetadataUtils.getSongId(metadata))
            }

            lastMediaId = mediaId
        }

        // Three states. Liked: like removes the rating and dislike sends a dislike. Disliked:
        // dislike removes the rating and like sends a like. Unrated: both send their own vote.
        // prepareRating is called before every like intent, never before a dislike or a removal.
        val metadataRating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)

        if (metadataRating != null && metadataRating.isRated && metadataRating.isThumbUp) {
            // Liked track: the like button removes the rating.
            like.setColorFilter(ContextCompat.getColor(context, R.color.player_voted_tint))
            like.setOnClickListener {
                DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                    action = "action_remove_rating"
                }
            }

            dislike.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
            dislike.setOnClickListener {
                DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                    action = "action_dislike"
                }
            }
        } else if (metadataRating != null && metadataRating.isRated && !metadataRating.isThumbUp) {
            dislike.setColorFilter(ContextCompat.getColor(context, R.color.player_voted_tint))
            dislike.setOnClickListener {
                DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                    action = "action_remove_rating"
                }
            }

            like.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
            like.setOnClickListener {
                presenter.prepareRating()

                DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                    action = "action_like"
                }
            }
        } else {
            like.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
            like.setOnClickListener {
                presenter.prepareRating()

                DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                    action = "action_like"
                }
            }

            dislike.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
            dislike.setOnClickListener {
                DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                    action = "action_dislike"
                }
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time first, then reports the position to the presenter, then
     * runs the superclass handler. The controls, shuffle tint and repeat tint are rebuilt only
     * when their own cached value changes.
     */
    override fun onPlaybackStateChanged(mediaController: MediaControllerCompat) {
        val playbackState = mediaController.playbackState ?: return

        val shuffleMode = mediaController.shuffleMode
        val repeatMode = mediaController.repeatMode

        // Update the song seek bar position if the user does not interact with the seekbar.
        if (!isSeeking) {
            // Programmatic progress changes arrive in onProgressChanged with fromUser false and
            // return early there, so they don't rewrite the label.
            songSeekBar.progress = playbackState.position.toInt()
        }

        // The comparison uses the stored position as it is before the superclass handler below
        // runs.
        if (playbackState.position != lastPlaybackPosition && !isSeeking) {
            songProgressTime.text = String.format(
                    "%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(playbackState.position) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(playbackState.position) % TimeUnit.MINUTES.toSeconds(1)
            )
        }


        presenter.onPositionChanged(playbackState.position)

        super.onPlaybackStateChanged(mediaController)

        // Update the controls only when the available actions change.
        if (playbackState.actions != lastPlaybackActions) {
            // The `and` mask has higher precedence than `==` in Kotlin, so each check reads as
            // (actions and FLAG) == FLAG.
            if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT ==
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            ) {
                skipNext.setImageResource(R.drawable.ic_skip_next)
                skipNext.isClickable = true
                skipNext.setOnClickListener {
                    DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                        action = "action_next"
                    }
                    // The presenter is told right after the intent is sent, not when the new
                    // metadata arrives.
                    presenter.onTrackChanged()
                }
            } else {
                skipNext.setImageResource(R.drawable.ic_skip_next_disabled)
                skipNext.isClickable = false
            }

            if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS ==
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            ) {
                skipPrevious.setImageResource(R.drawable.ic_skip_previous)
                skipPrevious.isClickable = true
                skipPrevious.setOnClickListener {
                    DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                        action = "action_previous"
                    }
                }
            } else {
                skipPrevious.setImageResource(R.drawable.ic_skip_previous_disabled)
                skipPrevious.isClickable = false
            }

            //------------------------------------------custom button---------------------------------------------

            if (playbackState.actions and PlaybackStateCompat.ACTION_SET_REPEAT_MODE ==
                    PlaybackStateCompat.ACTION_SET_REPEAT_MODE
            ) {
                buttonRepeat.visibility = View.VISIBLE
                like.visibility = View.GONE

                buttonRepeat.setOnClickListener {
                    DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                        action = "action_toggle_repeat"
                    }
                }
            }

            if (playbackState.actions and PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE ==
                    PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
            ) {
                buttonShuffle.visibility = View.VISIBLE
                dislike.visibility = View.GONE
                buttonShuffle.setOnClickListener { presenter.toggleShuffle() }
            }

            if (playbackState.actions and PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE ==
                    PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE ||
                    playbackState.actions and PlaybackStateCompat.ACTION_SET_REPEAT_MODE ==
                    PlaybackStateCompat.ACTION_SET_REPEAT_MODE
            ) {
                buttonQueue.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_player_queue))
                buttonQueue.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
                buttonQueue.setOnClickListener { presenter.openQueue() }
            }

            // Clears the queue click with an empty listener and a disabled icon; the primary-color
            // filter set above, if any, is not reset here.
            if (playbackState.actions and PlaybackStateCompat.ACTION_SET_RATING ==
                    PlaybackStateCompat.ACTION_SET_RATING
            ) {
                buttonShuffle.visibility = View.GONE
                dislike.visibility = View.VISIBLE

                buttonRepeat.visibility = View.GONE
                like.visibility = View.VISIBLE

                buttonQueue.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_player_queue_disabled))
                buttonQueue.setOnClickListener {}
            }

            // The seek bar and its listener are used only when the session offers ACTION_SEEK_TO;
            // otherwise the read-only progress bar is shown.
            if (playbackState.actions and PlaybackStateCompat.ACTION_SEEK_TO ==
                    PlaybackStateCompat.ACTION_SEEK_TO
            ) {
                songSeekBar.visibility = View.VISIBLE
                songProgress.visibility = View.GONE
                songSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Skips updates caused by playback, so the label follows the finger only
                        // during a drag.
                        if (!fromUser) {
                            return
                        }

                        songProgressTime.text = String.format(
                                "%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(progress.toLong()) % TimeUnit.HOURS.toMinutes(
                                        1
                                ),
                                TimeUnit.MILLISECONDS.toSeconds(progress.toLong()) % TimeUnit.MINUTES.toSeconds(
                                        1
                                )
                        )
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        isSeeking = true
                    }

                    // The seek target in milliseconds is sent both as the action name and under
                    // the same extra key; isSeeking is cleared first so later playback states move
                    // the bar again.
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        isSeeking = false

                        DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
                            action = "action_seek"

                            putExtra(
                                    "action_seek",
                                    seekBar!!.progress.toLong()
                            )
                        }
                    }
                })
            } else {
                songSeekBar.visibility = View.GONE
                songProgress.visibility = View.VISIBLE
            }

            // Rebound each time the action mask changes; the handler itself does not depend on the
            // actions.
            buttonSettings.setOnClickListener {
                presenter.openSettings()
            }

            lastPlaybackActions = playbackState.actions
        }

        // Any mode other than SHUFFLE_MODE_NONE, such as ALL or GROUP, gets the primary tint.
        if (shuffleMode != lastShuffleMode) {
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                buttonShuffle.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
            } else {
                buttonShuffle.setColorFilter(ContextCompat.getColor(context, R.color.primary))
            }

            lastShuffleMode = shuffleMode
        }

        // Any mode other than REPEAT_MODE_NONE, such as ONE, ALL or GROUP, gets the primary tint.
        if (repeatMode != lastRepeatMode) {
            if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
                buttonRepeat.setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary))
            } else {
                buttonRepeat.setColorFilter(ContextCompat.getColor(context, R.color.primary))
            }

            lastRepeatMode = repeatMode
        }
    }

    override fun showPlaybackOptions() {
        PlaybackOptionsDialog(context).show()
    }

    /**
     * Binds to the player service, reads the remaining skip count once and unbinds from inside the
     * callback, so each call makes one short binding. BIND_AUTO_CREATE starts the service if it
     * isn't running. A count of 0 or less shows the no-skips text; 3 uses the plural form with the
     * number 3.
     */
    override fun showSkipsRemaining() {
        val connection = object : MusicServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                val count = (binder as MusicPlayerService.MusicPlayerBinder).player.getSkipsRemaining()

                playerSkipsRemaining.visibility = View.VISIBLE
                if (count <= 0) {
                    playerSkipsRemaining.text = context.getString(R.string.player_no_skips_remaining)
                } else {
                    playerSkipsRemaining.text = resources.getQuantityString(
                            R.plurals.player_skips_remaining, count, count)
                }

                context.unbindService(this)
            }
        }

        DialogHelper.bindService(
                context, MusicPlayerServiceImpl::class, connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
        )
    }

    /**
     * Hides the counter label; the service is not contacted.
     */
    override fun hideSkipsRemaining() {
        playerSkipsRemaining.visibility = View.GONE
    }

    /**
     * Sets enabled state and the disabled or normal icon together for both thumbs; the tint set in
     * onMetadataChanged is not changed here.
     */
    override fun setLikeEnabled(enabled: Boolean) {
        like.isEnabled = enabled
        like.setImageDrawable(ContextCompat.getDrawable(context, when (enabled) {
            false -> R.drawable.ic_thumb_up_solid_disabled
            else -> R.drawable.ic_thumb_up_solid
        }))

        dislike.isEnabled = enabled
        dislike.setImageDrawable(ContextCompat.getDrawable(context, when (enabled) {
            false -> R.drawable.ic_thumb_down_solid_disabled
            else -> R.drawable.ic_thumb_down_solid
        }))
    }

    /**
     * Asks the service through an intent; the shuffle tint updates when the resulting playback
     * state reports a new shuffle mode.
     */
    override fun toggleShuffle() {
        DialogHelper.startService(context, MusicPlayerServiceImpl::class) {
            action = "action_toggle_shuffle"
        }
    }

    override fun showAdDialog() {
        AdDialog(context).show()
    }

    /**
     * Only the icon changes; the star's click handler is set in onMetadataChanged.
     */
    override fun setStarred(isStarred: Boolean) {
        if (isStarred) {
            playerStar.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_star_filled)
            )
        } else {
            playerStar.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_star_empty)
            )
        }
    }

    override fun showCollectionError() {
        DialogHelper.showToast(context, R.string.collection_error_message)
    }

    override fun showStarredSongAdded() {
        DialogHelper.showToast(context, R.string.starred_song_added_message)
    }

    /**
     * Called both from the art-loading callback and directly by the presenter.
     */
    override fun setBlurBitmap(bitmap: Bitmap) {
        blurArt.imageBitmap = bitmap
    }

    /**
     * Fades the lyric frame and the blurred backdrop in together; hideLyricPanel fades both out.
     */
    override fun showLyricPanel() {
        ViewUtils.fadeIn(flLyric)
        ViewUtils.fadeIn(flBlurBackground)
    }

    override fun hideLyricPanel() {
        ViewUtils.fadeOut(flLyric)
        ViewUtils.fadeOut(flBlurBackground)
    }

    /**
     * Shows only the spinner; showLyrics or showEmptyLyric replaces it.
     */
    override fun showLyricLoading() {
        pbLyric.visibility = View.VISIBLE
        rvLyric.visibility = View.GONE
        tvEmptyLyric.visibility = View.GONE
    }

    /**
     * Each call installs a fresh layout manager, adapter and scroll listener. The adapter reports
     * the row to follow, and the list scrolls there unless the user is dragging.
     */
    override fun showLyrics(lyric: List<LyricRow>) {
        ViewUtils.hideLoadingIndicator(pbLyric)
        rvLyric.visibility = View.VISIBLE
        tvEmptyLyric.visibility = View.GONE

        rvLyric.setHasFixedSize(true)
        rvLyric.layoutManager = SlowScrollLinearLayoutManager(context)
        rvLyric.adapter = LyricAdapter(false) {
            // The callback's value is shifted back by 4 so that, with SNAP_TO_START, a few earlier
            // lines stay visible above it instead of the current line sitting at the very top.
            lyricPosition = maxOf(it - 4, 0)
            // For example, a reported row of 10 targets row 6, and a row of 2 clamps to 0. During
            // a drag only lyricPosition is updated, and the delayed follow-up scrolls to it later.
            if (!isUserScrolling) {
                rvLyric.smoothScrollToPosition(lyricPosition)
            }
        }
        rvLyric.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                when (newState) {
                    // Cancels any pending follow-up, so each drag restarts the 5-second wait that
                    // begins when scrolling goes idle.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        isUserScrolling = true
                        handler.removeCallbacksAndMessages(null)
                    }
                    // Resume following the current lyric line a while after the user stops scrolling.
                    RecyclerView.SCROLL_STATE_IDLE -> handler.postDelayed({
                        // SETTLING states are ignored; only idle schedules the return, and 5E3
                        // becomes 5000 ms.
                        isUserScrolling = false
                        rvLyric.smoothScrollToPosition(lyricPosition)
                    }, 5E3.toLong())
                }
            }
        })
        (rvLyric.adapter as LyricAdapter).setLyrics(lyric)
        (rvLyric.adapter as LyricAdapter).updatePosition(lastPlaybackPosition)
    }

    override fun showEmptyLyric() {
        ViewUtils.hideLoadingIndicator(pbLyric)
        rvLyric.visibility = View.GONE
        tvEmptyLyric.visibility = View.VISIBLE
    }

    /**
     * Does nothing before showLyrics has set an adapter.
     */
    override fun updateLyricPosition(position: Long) {
        rvLyric.adapter?.apply {
            (this as LyricAdapter).updatePosition(position)
        }
    }

    /**
     * Opens the queue screen with the view's context; the presenter calls this from openQueue.
     */
    override fun showQueue() {
        DialogHelper.startActivity(context, PlayerQueueActivity::class)
    }

    override fun showSettings() {
        DialogHelper.startActivity(context, PlayerSettingActivity::class)
    }

    /**
     * It's a version of [LinearLayoutManager] that performs smooth scrolling slower
     * than the default one.
     */
    class SlowScrollLinearLayoutManager(private val context: Context) : LinearLayoutManager(context) {
        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            val smoothScroller = object : LinearSmoothScroller(context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    return 150f / displayMetrics.densityDpi
                }

                override fun getVerticalSnapPreference(): Int {
                    return LinearSmoothScroller.SNAP_TO_START
                }
            }

            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }
    }

    companion object
}
