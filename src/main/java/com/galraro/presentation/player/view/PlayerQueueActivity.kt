/*
 * Shows the music player's queue as a drag-and-drop list and keeps it in step with the bound
 * player service and the media session. onCreate injects the presenter and session, attaches the
 * presenter, and wires the adapter's tap, move and remove callbacks so each edit goes to the
 * service and then the presenter. onStart binds the service, and once it connects, the list is
 * filled from the service's tracks. The presenter is told what is now playing, and a controller
 * callback is registered to report later changes. onStop unregisters that callback and unbinds.
 * The list callbacks dereference playerService with !!, so they rely on a connection having been
 * made.
 */
package com.galraro.presentation.player.view

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NavUtils
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.common.media.MediaMetadataUtils
import com.galraro.data.track.model.Track
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.MusicServiceConnection
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.player.presenter.PlayerQueuePresenter
import com.galraro.presentation.track.DragDropTrackAdapter
import com.galraro.service.music.MusicPlayer
import com.galraro.service.music.MusicPlayerServiceImpl
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_player_queue.*

class PlayerQueueActivity : BaseActivity(), PlayerQueuePresenter.TrackEditor, PlayerQueuePresenter.TrackHighlighter {

    @Inject
    lateinit var presenter: PlayerQueuePresenter

    @Inject
    lateinit var mediaSession : MediaSessionCompat

    private var playerService: MusicPlayer? = null
    private var serviceConnection: ServiceConnection? = null
    private var mediaCallback: MediaControllerCompat.Callback? = null
    // -1 means no state has been recorded yet; onPlaybackStateChanged compares each incoming state
    // with this value to skip repeated reports.
    private var playbackState = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player_queue)

        (applicationContext as TunedApplication).applicationComponent.inject(this)
        // The activity is passed in both roles it implements, TrackEditor and TrackHighlighter.
        presenter.attach(this, this)

        setSupportActionBar(toolbar)

        ViewUtils.setupToolbar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // add a item decorator to have separator in the rows
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            // The !! throws if the separator drawable cannot be loaded.
            setDrawable(ContextCompat.getDrawable(this@PlayerQueueActivity, R.drawable.separator)!!)
        }

        rvTracks.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvTracks.adapter = DragDropTrackAdapter(
                { position: Int ->
                    playerService!!.playTrack(position)
                },
                { source: Int, target: Int ->
                    val newTarget = if (target >= (rvTracks.adapter as DragDropTrackAdapter).getTracks().size) (rvTracks.adapter as DragDropTrackAdapter).getTracks().size - 1 else target
                    // A drop index at or past the end of the list is clamped to the last index.
                    // For example, with 5 tracks a target of 5 becomes 4. The same clamped pair
                    // goes to the service and the presenter.
                    playerService!!.moveTrack(source, newTarget)
                    presenter.moveTrack(source, newTarget)
                },
                { position: Int ->
                    playerService!!.removeTrack(position)
                    // The service removes the track first, then the presenter gets the same
                    // position.
                    presenter.removeTrack(position)
                },
                false
        )

        rvTracks.addItemDecoration(dividerItemDecoration)

        (rvTracks.adapter as DragDropTrackAdapter).getItemTouchHelper().attachToRecyclerView(rvTracks)

        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onStart() {

        super.onStart()

        // A new connection object is built on each start, because onStop discards the previous
        // one.
        serviceConnection = object : MusicServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                super.onServiceDisconnected(name)
            }

            override fun onServiceConnected(name: ComponentName, binder: IBinder) {

                // The binder is cast to the player's binder type. The !! on getTracks throws if
                // the service has no track list.
                playerService = (binder as MusicPlayer.MusicPlayerBinder).service
                (rvTracks.adapter as DragDropTrackAdapter).setTracks(playerService!!.getTracks()!!)

                // Now-playing is reported only when both state and metadata exist. The callback is
                // registered whenever a controller exists, even if that check fails.
                mediaSession.controller?.let { mediaController ->
                    if (mediaController.playbackState != null && mediaController.metadata != null) {
                        val metadata = mediaController.metadata

                        val trackId = MediaMetadataUtils.getTrackId(metadata)
                        val queueId = MediaMetadataUtils.getQueueId(metadata)
                        val playbackState = mediaController.playbackState

                        presenter.updateNowPlaying(trackId, queueId, playbackState.state)
                        // Seeds the cached state, so a first callback that repeats this state is
                        // ignored.
                        this@PlayerQueueActivity.playbackState = playbackState.state
                    }

                    mediaCallback = createPlaybackCallback()
                    mediaController.registerCallback(mediaCallback!!)
                }

            }
        }

        // BIND_AUTO_CREATE starts the service if it is not already running.
        DialogHelper.bindService(this, MusicPlayerServiceImpl::class, serviceConnection!!, BIND_AUTO_CREATE or BIND_IMPORTANT)

    }

    override fun onStop() {

        // The callback is unregistered before unbinding, so no session updates arrive after stop.
        mediaCallback?.let {
            mediaSession.controller?.unregisterCallback(it)
        }
        serviceConnection?.let {
            unbindService(it)
        }

        // References are cleared; the next onStart creates a fresh connection and service
        // reference.
        playerService = null
        serviceConnection = null

        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // A null position is passed to the adapter as -1.
    override fun highlightTrack(position: Int?) {
        (rvTracks.adapter as DragDropTrackAdapter).highlight(position ?: -1)
    }

    override fun moveTrack(source: Int, target: Int) {
        // The track is removed at source and then inserted at target, so target indexes the
        // shortened list. For example, [A,B,C] with source 0 and target 2 gives [B,C,A].
        val track = (rvTracks.adapter as DragDropTrackAdapter).getTracks()[source]
        ((rvTracks.adapter as DragDropTrackAdapter).getTracks() as MutableList<Track>).removeAt(source)
        ((rvTracks.adapter as DragDropTrackAdapter).getTracks() as MutableList<Track>).add(target, track)
    }

    override fun removeTrack(position: Int) {
        ((rvTracks.adapter as DragDropTrackAdapter).getTracks() as MutableList<Track>).removeAt(position)
        (rvTracks.adapter as DragDropTrackAdapter).apply {
            // Only the removed row is announced to the adapter.
            notifyItemRemoved(position)
        }
    }

    private fun createPlaybackCallback() = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            // Metadata is re-read only when the state differs from the cached one, such as PLAYING
            // after PAUSED. The cache is updated below in every case.
            if (state.state != playbackState) {
                mediaSession.controller?.let { mediaController ->
                    if (mediaController.metadata != null) {
                        val metadata = mediaController.metadata

                        val trackId = MediaMetadataUtils.getTrackId(metadata)
                        val queueId = MediaMetadataUtils.getQueueId(metadata)
                        // The state reported to the presenter is read from the controller, not
                        // taken from the callback's argument.
                        val playbackState = mediaController.playbackState

                        presenter.updateNowPlaying(trackId, queueId, playbackState.state)
                    }
                }
            }
            playbackState = state.state
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaSession.controller?.let { mediaController ->
                metadata?.let {
                    // The metadata argument only gates the update; the track and queue ids come
                    // from the controller's current metadata.
                    val trackId = MediaMetadataUtils.getTrackId(mediaController.metadata)
                    val queueId = MediaMetadataUtils.getQueueId(mediaController.metadata)
                    presenter.updateNowPlaying(trackId, queueId, mediaController.playbackState.state)
                }
            }
        }
    }

}
