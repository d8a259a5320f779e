/*
 * PlayerView is a bottom-sheet player frame that swaps a collapsed and an expanded
 * PlayerContentView child as the sheet slides, cross-fading the two, and feeds both from the
 * injected media session's controller. On attach it joins a shared instance list, wires the sheet
 * callback, pushes the current metadata and playback state into its children and registers a
 * controller callback; onDetach undoes this and must be called by the host, as it is not a
 * framework override. The loading, error, ad and streaming-error dialogs live in companion fields
 * shared by every instance, so only one of each is tracked at a time. Controller changes drive the
 * peek height, child updates and which dialog appears.
 */
package com.galraro.presentation.player.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.application.config.AppConfig
import com.galraro.common.AnalyticsTracker
import com.galraro.common.AppLogger
import com.galraro.common.media.getStationType
import com.galraro.common.media.isStation
import com.galraro.common.media.isValidTrack
import com.galraro.presentation.common.TunedBottomSheetBehaviour
import com.galraro.presentation.common.extension.createAlertDialog
import com.galraro.presentation.common.extension.findViewById
import com.galraro.presentation.common.extension.inflate
import com.galraro.presentation.common.extension.showToast
import com.galraro.presentation.common.extension.startActivity
import com.galraro.presentation.shared.dialog.AdDialog
import com.galraro.presentation.shared.dialog.ErrorDialog
import com.galraro.presentation.shared.dialog.LoadingDialog
import com.galraro.presentation.shared.dialog.PlayerSheet
import com.galraro.service.music.model.MusicServiceConstants
import javax.inject.Inject

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        if (!isInEditMode) {
            (context
                .applicationContext as TunedApplication)
                .applicationComponent
                .inject(this)
        }
    }

    @Inject
    lateinit var mediaSession: MediaSessionCompat
    @Inject
    lateinit var analytics: AnalyticsTracker
    @Inject
    lateinit var config: AppConfig

    /**
     * Marks the instance that hosts shared dialogs and gates isAdPlayingState. It is cleared on
     * the previous newest instance when another attaches, set again on the new last one when one
     * detaches, and set by resetDialogs.
     */
    private var isFirstAttach = true

    /**
     * Read once, on the first peek-height update that has both playback state and metadata.
     */
    private val collapsedPlayerHeight: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.collapsed_player_height)
    }
    /**
     * Assigned in onAttachedToWindow; the click listener, collapseIfExpanded and
     * updateCollapsedHeight dereference it with !!, so they assume an attach has already happened.
     */
    private var bottomSheetBehaviour: TunedBottomSheetBehaviour<PlayerView>? = null


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the previously newest instance loses the flag, and resetDialogs below sets it on
        // this one. For example, A attaches and is flagged; then B attaches, A is cleared and B is
        // flagged, so firstAttachedContext returns B's context.
        if (instances.isNotEmpty()) {
            instances.last().isFirstAttach = false
        }

        instances.add(this)
        // The dialogs are companion state, so this dismisses dialogs opened by any instance, not
        // just this one.
        resetDialogs()
        // The behaviour is looked up again on every attach, and its callback is replaced each
        // time.
        bottomSheetBehaviour = TunedBottomSheetBehaviour.from(this)
        bottomSheetBehaviour!!.setCallback(object : TunedBottomSheetBehaviour.Callback() {

            override fun onSlide(slideOffset: Float) {
                // The slide offset selects which child is shown and sets the cross-fade alphas.
                slideContent(slideOffset)
            }

            override fun onStateChanged(newState: Int) {
                when (newState) {
                    // Only the settled collapsed and expanded states are tracked; dragging,
                    // settling and the other states report nothing.
                    BottomSheetBehavior.STATE_COLLAPSED -> analytics.trackPlayerCollapsed()
                    BottomSheetBehavior.STATE_EXPANDED -> analytics.trackPlayerExpanded()
                }
            }
        })

        // Without a controller, nothing below runs: the peek height is left as it was and no
        // callback is registered, so later session changes go unseen until the next attach.
        mediaSession.controller?.let {
            updateCollapsedHeight(it)
            getPlayerContentViews().forEach { playerView ->
                playerView.updateMetadata(it)
                playerView.updatePlaybackState(it)
            }
            // The postponed enter transition is resumed only after the children have received the
            // current data.
            try {
                (context as AppCompatActivity).supportStartPostponedEnterTransition()
            } catch (e: Exception) {
                // The hosting context is not always an AppCompatActivity
            }

            when {
                // At most one dialog opens on attach. A station that is still loading wins over
                // the ad-state error sheet, and metadata that is present but matches neither case
                // opens nothing.
                it.metadata != null -> when {
                    isStationLoading(it) -> showLoadingSheet()
                    isAdPlayingState(it) -> showErrorSheet()
                }
            }
            // Registered after the initial push, so later changes reach onMetadataChanged and
            // onPlaybackStateChanged; onDetach unregisters it.
            it.registerCallback(mediaControllerCallback)
        }
        setOnClickListener {
            // A tap expands the sheet only from the collapsed state; in any other state it is
            // ignored.
            if (bottomSheetBehaviour!!.state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehaviour!!.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun showLoadingSheet() {
        // Does nothing while a LoadingDialog is already showing, so repeated metadata callbacks do
        // not stack loading dialogs.
        if (currentDialog !is LoadingDialog || currentDialog?.isShowing != true) {
            currentDialog = LoadingDialog(context)
            currentDialog!!.show()
        }
    }

    /**
     * Dismisses all three shared dialogs, logging any failure instead of throwing, then clears the
     * references and recurses into the children. Unlike resetDialogs, it leaves isFirstAttach
     * unchanged.
     */
    fun dismissDialogs() {
        try {
            appCompatDialog?.dismiss()
            playerSheet?.dismiss()
            currentDialog?.dismiss()
        } catch (e: Exception) {
            AppLogger.logger.logException(e)
        }

        appCompatDialog = null
        playerSheet = null
        currentDialog = null
        getPlayerContentViews().forEach { playerView -> playerView.dismissDialogs() }
    }

    /**
     * Does the same as dismissDialogs, but calls resetDialogs on the children and also marks this
     * instance as the first attach.
     */
    fun resetDialogs() {
        try {
            appCompatDialog?.dismiss()
            playerSheet?.dismiss()
            currentDialog?.dismiss()
        } catch (e: Exception) {
            AppLogger.logger.logException(e)
        }

        appCompatDialog = null
        playerSheet = null
        currentDialog = null
        getPlayerContentViews().forEach { playerView -> playerView.resetDialogs() }
        isFirstAttach = true
    }

    /**
     * The flag moves to whichever instance is now last. For example, with [A, B] and B detaching,
     * A becomes flagged again and hosts the next ad or streaming dialog.
     */
    fun onDetach() {
        instances.remove(this)
        instances.lastOrNull()?.isFirstAttach = true
        getPlayerContentViews().forEach { playerView -> playerView.onDetach() }
        mediaSession.controller?.unregisterCallback(mediaControllerCallback)
    }

    /**
     * The return value tells the caller whether a collapse was actually triggered.
     */
    fun collapseIfExpanded(): Boolean {
        if (bottomSheetBehaviour!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehaviour!!.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return false
    }

    /**
     * A peek height of 0 hides the collapsed bar while either the playback state or the metadata
     * is missing.
     */
    private fun updateCollapsedHeight(mediaController: MediaControllerCompat) {
        when {
            mediaController.playbackState == null || mediaController.metadata == null ->
                bottomSheetBehaviour!!.peekHeight = 0
            else -> bottomSheetBehaviour!!.peekHeight = collapsedPlayerHeight
        }
    }

    /**
     * True only on the flagged instance, and only when the metadata is an AD station without a
     * valid track; a null playback state counts as not being in error.
     */
    private fun isAdPlayingState(mediaController: MediaControllerCompat): Boolean {
        return mediaController.metadata != null && isFirstAttach &&
                mediaController.metadata!!.getStationType() == MusicServiceConstants.StationType.AD &&
                !mediaController.metadata.isValidTrack() &&
                mediaController.playbackState?.state != PlaybackStateCompat.STATE_ERROR
    }

    private fun showErrorSheet() {
        try {
            // Any current dialog is closed first, and a failure while dismissing is logged, not
            // thrown. An ErrorDialog then always replaces the current one, even when an error
            // dialog is already showing.
            currentDialog?.dismiss()
        } catch (e: Exception) {
            AppLogger.logger.logException(e)
        }

        currentDialog = null
        currentDialog = ErrorDialog(context)
        currentDialog!!.show()
    }

    /**
     * True while station metadata has no valid track yet and playback is not in error; a null
     * playback state counts as not being in error.
     */
    private fun isStationLoading(mediaController: MediaControllerCompat): Boolean {
        return mediaController.metadata != null &&
                mediaController.metadata.isStation() &&
                !mediaController.metadata.isValidTrack() &&
                mediaController.playbackState?.state != PlaybackStateCompat.STATE_ERROR
    }

    /**
     * There are three bands. Above 0.9 only the expanded child is shown, fully opaque. Between 0.1
     * and 0.9 both children are shown, cross-faded. At or below 0.1 only the collapsed child is
     * shown. Children are inflated on demand, seeded with the controller's current data, and
     * removed once their band is left.
     */
    private fun slideContent(slideOffset: Float) {
        when {
            slideOffset > 0.9 -> {
                // The exact class comparison means a subclass of ExpandedPlayerContentView would
                // not be matched here.
                var expandedPlayer =
                    getPlayerContentViews().firstOrNull { view -> view.javaClass == ExpandedPlayerContentView::class.java }
                if (expandedPlayer == null) {
                    expandedPlayer = inflate(
                        this@PlayerView,
                        R.layout.scene_player_expanded,
                        false
                    ) as PlayerContentView
                    if (mediaSession.controller != null) {
                        expandedPlayer.updateMetadata(mediaSession.controller!!)
                        expandedPlayer.updatePlaybackState(mediaSession.controller!!)
                    }
                    // The close button, where the layout has one, collapses the sheet; the same
                    // wiring is applied to both layouts.
                    findViewById<View>(expandedPlayer as View, R.id.closeButton)?.setOnClickListener {
                        collapseIfExpanded()
                    }
                    addView(expandedPlayer as View)
                }
                (expandedPlayer as View).alpha = 1f

                val collapsedPlayer =
                    getPlayerContentViews().firstOrNull { view -> view.javaClass == CollapsedPlayerContentView::class.java }
                when (collapsedPlayer != null) {
                    true -> removeView(collapsedPlayer as View)
                    false -> {}
                }
            }
            slideOffset > 0.1 -> {
                // This maps 0.1 to 0.9 onto alpha 0 to 1. For example, an offset of 0.5 gives
                // (0.4) * 1.25 = 0.5, so both children are at half alpha, and an offset of 0.9
                // gives 1.0.
                val animationProgress = (slideOffset - 0.1f) * 1.25f
                var expandedPlayer =
                    getPlayerContentViews().firstOrNull { view -> view.javaClass == ExpandedPlayerContentView::class.java }
                if (expandedPlayer == null) {
                    expandedPlayer = inflate(
                        this@PlayerView,
                        R.layout.scene_player_expanded,
                        false
                    ) as PlayerContentView
                    if (mediaSession.controller != null) {
                        expandedPlayer.updateMetadata(mediaSession.controller!!)
                        expandedPlayer.updatePlaybackState(mediaSession.controller!!)
                    }
                    // The close-button wiring here matches the other inflation sites.
                    findViewById<View>(expandedPlayer as View, R.id.closeButton)?.setOnClickListener {
                        collapseIfExpanded()
                    }
                    addView(expandedPlayer as View)
                }

                (expandedPlayer as View).alpha = animationProgress

                var collapsedPlayer =
                    getPlayerContentViews().firstOrNull { view -> view.javaClass == CollapsedPlayerContentView::class.java }
                // The collapsed child may already have been removed in the above-0.9 band, so it
                // is re-inflated when the offset comes back down.
                if (collapsedPlayer == null) {
                    collapsedPlayer = inflate(
                        this@PlayerView,
                        R.layout.scene_player_collapsed,
                        false
                    ) as PlayerContentView
                    if (mediaSession.controller != null) {
                        collapsedPlayer.updateMetadata(mediaSession.controller!!)
                        collapsedPlayer.updatePlaybackState(mediaSession.controller!!)
                    }
                    findViewById<View>(collapsedPlayer as View, R.id.closeButton)?.setOnClickListener {
                        collapseIfExpanded()
                    }
                    addView(collapsedPlayer as View)
                }

                (collapsedPlayer as View).alpha = 1f - animationProgress
            }
            else -> {
                var collapsedPlayer =
                    getPlayerContentViews().firstOrNull { view -> view.javaClass == CollapsedPlayerContentView::class.java }
                if (collapsedPlayer == null) {
                    // The collapsed child is re-inflated when no collapsed child is present, with
                    // the same seeding and wiring as the other inflation sites.
                    collapsedPlayer = inflate(
                        this@PlayerView,
                        R.layout.scene_player_collapsed,
                        false
                    ) as PlayerContentView
                    if (mediaSession.controller != null) {
                        collapsedPlayer.updateMetadata(mediaSession.controller!!)
                        collapsedPlayer.updatePlaybackState(mediaSession.controller!!)
                    }
                    findViewById<View>(collapsedPlayer as View, R.id.closeButton)?.setOnClickListener {
                        collapseIfExpanded()
                    }
                    addView(collapsedPlayer as View)
                }

                (collapsedPlayer as View).alpha = 1f
                val expandedPlayer =
                    getPlayerContentViews().find { view -> view is ExpandedPlayerContentView }
                when (expandedPlayer != null) {
                    true -> removeView(expandedPlayer as View)
                    false -> {}
                }
            }
        }
    }

    private fun getPlayerContentViews(): List<PlayerContentView> {
        // Returns only children implementing PlayerContentView, in child order; any other children
        // are skipped.
        return (0 until childCount).map { this@PlayerView.getChildAt(it) }.filterIsInstance<PlayerContentView>();
    }

    private val mediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadataCompat: MediaMetadataCompat?) {
            this@PlayerView.mediaSession.controller?.let {
                updateCollapsedHeight(it)
                getPlayerContentViews().forEach { contentView -> contentView.updateMetadata(it) }
                when {
                    // The first matching branch wins. A valid track clears the current dialog
                    // before any loading, ad or error check can run.
                    metadataCompat != null && metadataCompat.isValidTrack() -> {
                        currentDialog?.dismiss()
                        currentDialog = null
                    }
                    isStationLoading(it) -> showLoadingSheet()
                    isAdPlayingState(it) -> showErrorSheet()
                    // The error branches are reached only when the track is not valid and no
                    // loading or ad state matched.
                    it.playbackState?.state == PlaybackStateCompat.STATE_ERROR ->
                        when {
                            it.playbackState.errorCode == PlaybackStateCompat.ERROR_CODE_APP_ERROR -> {
                                when {
                                    // This returns from onMetadataChanged, so a streaming dialog
                                    // that is already showing is not opened a second time.
                                    appCompatDialog?.isShowing == true -> return
                                    // Only an APP_ERROR whose message equals this string resource
                                    // opens the streaming dialog; any other APP_ERROR message
                                    // shows nothing.
                                    it.playbackState.errorMessage == this@PlayerView.context.getString(R.string.playback_error_streaming_disabled) -> {
                                        showStreamingErrorSheet(it)
                                    }
                                }
                            }
                            // For error code 4 the ad sheet opens unless one is already showing;
                            // unlike the playback-state path, no toast is shown here.
                            it.playbackState.errorCode == 4 -> {
                                when {
                                    playerSheet?.isShowing == true -> return
                                    else -> showAdSheet(config)
                                }
                            }
                        }
                }
            }
        }

        // The state is read from the controller rather than from the state argument.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            val mediaController = this@PlayerView.mediaSession.controller
            mediaController?.let {
                updateCollapsedHeight(it)
                getPlayerContentViews().forEach { contentView -> contentView.updatePlaybackState(it) }
                if (it.playbackState.state == PlaybackStateCompat.STATE_ERROR) {
                    when {
                        it.playbackState.errorCode == PlaybackStateCompat.ERROR_CODE_APP_ERROR -> {
                            when {
                                appCompatDialog?.isShowing == true -> return
                                it.playbackState.errorMessage == this@PlayerView.context.getString(R.string.playback_error_streaming_disabled) -> {
                                    showStreamingErrorSheet(it)
                                }
                            }
                        }
                        // For error code 11 the error message is shown as a toast, and no dialog
                        // opens.
                        it.playbackState.errorCode == 11 -> {
                            showToast(this@PlayerView.context, it.playbackState.errorMessage.toString())
                        }
                        // For error code 4 a toast is shown and the ad sheet opens, unless a sheet
                        // is already showing.
                        it.playbackState.errorCode == 4 -> {
                            when {
                                playerSheet?.isShowing == true -> return
                                else -> {
                                    showToast(this@PlayerView.context,
                                        it.playbackState.errorMessage.toString())
                                    showAdSheet(config)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Instances are kept in attach order, so the last entry is the most recently attached
         * view.
         */
        private val instances = mutableListOf<PlayerView>()
        /**
         * Returns the context of the earliest instance still flagged, or null when none is
         * flagged, in which case the ad and streaming dialogs are not shown.
         */
        private fun firstAttachedContext(): Context? =
                instances.filter { it.isFirstAttach }.takeIf { it.isNotEmpty() }?.first()?.context

        /**
         * These companion fields are shared across all instances, so one PlayerView can dismiss or
         * replace another's dialog.
         */
        private var currentDialog: Dialog? = null
        private var appCompatDialog: AlertDialog? = null

        private var playerSheet: PlayerSheet? = null

        /**
         * The dialog is created, stored and shown here; it is kept so the isShowing checks can
         * suppress repeats.
         */
        private fun showStreamingErrorSheet(mediaController: MediaControllerCompat) {
            // When no instance is flagged, appCompatDialog becomes null and nothing is shown. The
            // positive button opens PlayerSettingActivity, and the negative button only dismisses
            // the dialog.
            appCompatDialog = firstAttachedContext()?.let {
                createAlertDialog(it) {
                    setMessage(mediaController.playbackState.errorMessage)
                    setPositiveButton(R.string.playback_error_streaming_disabled_dialog_ok,
                        DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                            startActivity(context, PlayerSettingActivity::class)
                        })
                    setNegativeButton(R.string.playback_error_streaming_disabled_dialog_cancel,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            }
            appCompatDialog?.show()
        }

        /**
         * When no instance is flagged, nothing is shown and playerSheet keeps its previous value.
         */
        private fun showAdSheet(config: AppConfig) {
            firstAttachedContext()?.let {
                playerSheet = AdDialog(it)
                playerSheet!!.show()
            }
        }
    }
}
