/*
 * Plays a station's tracks fetched in batches, a given list of tracks, or one stakkar stream,
 * building a fresh ExoPlayer for each item and mirroring what happens into the media session and
 * the widget. Each play method resets through start(), then playCurrent() looks up a track's
 * stream and prepare() plays it. Button intents from onStartCommand and player callbacks move
 * index through queue, and state changes end in setState() or publishState(). On a station, skips
 * are limited by a server count that is read again after each track's play is logged.
 */
package com.galraro.service.music

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.device.DeviceProvider
import com.galraro.data.playback.PlaySource
import com.galraro.data.station.model.Rating
import com.galraro.data.station.model.Stakkar
import com.galraro.data.station.model.Station
import com.galraro.data.stream.model.MediaAsset
import com.galraro.data.track.model.Track
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.PlaybackEvents.PlaybackAction
import com.galraro.domain.repository.StreamRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.widget.PlayerWidget
import com.galraro.service.music.model.MusicServiceConstants
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import javax.inject.Inject
import javax.inject.Named

/**
 * The music service: plays a station's tracks, a list of tracks or a stakkar through the player the
 * Java service uses, with streams from the StreamRepository, and keeps the media session that the
 * player views and the widget read. Started with the actions of the player's buttons, bound for
 * what to play and for the queue.
 */
class MusicPlayerServiceImpl : Service(), ExoPlayer.EventListener, MusicPlayerService.Player, MusicPlayer {

    @Inject lateinit var mediaSession: MediaSessionCompat
    @Inject lateinit var controllerProvider: MediaControllerProvider
    @Inject lateinit var stations: PlaybackEvents
    @Inject lateinit var streams: StreamRepository
    @Inject lateinit var users: UserRepository
    @Inject lateinit var deviceProvider: DeviceProvider
    @field:[Inject Named("services")] lateinit var services: Retrofit

    /**
     * Retrofit endpoint for a station's remaining skips on this device; the answer is read into
     * SkipCount from the JSON field Value.
     */
    private interface SkipsApi {
        @GET("stations/{id}/{deviceId}/skipsremaining")
        fun skipsRemaining(@Path("id") id: Int, @Path("deviceId") deviceId: Int): Single<SkipCount>
    }

    private class SkipCount(@SerializedName("Value") val value: Int)

    /**
     * Returned from onBind; both binder interfaces resolve to this service itself, so a client
     * gets the player and the service as one object.
     */
    private val binder = object : Binder(), MusicPlayerService.MusicPlayerBinder, MusicPlayer.MusicPlayerBinder {
        override val player get() = this@MusicPlayerServiceImpl
        override val service get() = this@MusicPlayerServiceImpl
    }

    /**
     * Holds every request the service starts, so onDestroy can dispose them all at once.
     */
    private val work = CompositeDisposable()
    /**
     * Holds only the latest stream lookup: setting a new one disposes the one before, so a slow
     * answer for an earlier item cannot prepare a player after the queue has moved on.
     */
    private val streamRequest = SerialDisposable().also { work.add(it) }
    private val handler = Handler()
    /**
     * Republishes the state about once a second, so controllers see the position move while
     * playing.
     */
    private val ticker = object : Runnable {
        override fun run() {
            publishState()
            handler.postDelayed(this, 1000)
        }
    }

    private var exoPlayer: ExoPlayer? = null
    private var station: Station? = null
    private var stakkar: Stakkar? = null
    private val queue = mutableListOf<Track>()
    /**
     * Position of the playing track in queue; -1 before anything is chosen, and loadStationTracks'
     * increment turns -1 into 0 for a station's first batch.
     */
    private var index = -1
    /**
     * Cached by device(); once set, later calls skip the user lookup.
     */
    private var deviceId: Int? = null
    /**
     * Station skips left as last reported by the server, lowered by one on each local skip between
     * reports.
     */
    private var skipsRemaining = 0
    private var state = PlaybackStateCompat.STATE_NONE
    /**
     * Error code and message shown with STATE_ERROR; set by fail and cleared when a new item or
     * track starts.
     */
    private var error: Pair<Int, String>? = null
    private var shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE
    private var repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE

    override fun onCreate() {
        super.onCreate()
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        mediaSession.isActive = true
        controllerProvider.controller = mediaSession.controller
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "action_play" -> resume()
            "action_pause" -> pause()
            "action_next" -> next(true)
            "action_previous" -> previous()
            "action_like" -> rate(Rating.LIKED)
            "action_dislike" -> rate(Rating.DISLIKED)
            "action_remove_rating" -> rate(null)
            "action_toggle_shuffle" -> {
                shuffleMode = if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) PlaybackStateCompat.SHUFFLE_MODE_ALL
                else PlaybackStateCompat.SHUFFLE_MODE_NONE
                mediaSession.setShuffleMode(shuffleMode)
                publishState()
            }
            "action_toggle_repeat" -> {
                repeatMode = if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) PlaybackStateCompat.REPEAT_MODE_ALL
                else PlaybackStateCompat.REPEAT_MODE_NONE
                mediaSession.setRepeatMode(repeatMode)
                publishState()
            }
            "action_seek" -> exoPlayer?.let { it.seekTo(intent.getLongExtra("action_seek", 0)); publishState() }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        work.clear()
        handler.removeCallbacks(ticker)
        releasePlayer()
        controllerProvider.controller = null
        mediaSession.isActive = false
        super.onDestroy()
    }

    // region What to play

    override fun play(station: Station) {
        start(station.name)
        this.station = station
        mediaSession.setRatingType(RatingCompat.RATING_THUMB_UP_DOWN)
        loadStationTracks()
    }

    override fun play(tracks: List<Track>, position: Int, title: String?) {
        start(title)
        queue.addAll(tracks)
        index = position
        playCurrent()
    }

    override fun play(stakkar: Stakkar) {
        start(stakkar.name)
        this.stakkar = stakkar
        mediaSession.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, stakkar.name)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, stakkar.image)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .build())
        // A stakkar plays as one stream with an empty queue, so next does nothing and previous
        // restarts it.
        stream(streams.stakkarMediaAsset(stakkar.id))
    }

    override fun getSkipsRemaining() = skipsRemaining

    private fun start(title: String?) {
        // Started as well as bound, so that it plays on when the screen that asked unbinds.
        startService(Intent(this, MusicPlayerServiceImpl::class.java))
        // Every new item stops the old player and forgets the old queue, station and error before
        // anything else is loaded.
        releasePlayer()
        station = null
        stakkar = null
        queue.clear()
        index = -1
        error = null
        mediaSession.setQueueTitle(title)
        mediaSession.setMetadata(null)
        setState(PlaybackStateCompat.STATE_BUFFERING)
    }

    private fun loadStationTracks() {
        val station = station ?: return
        // The device id is resolved first, then a batch of station tracks is appended to the
        // queue; a failure ends in the error state.
        work.add(device().flatMap { stations.getStationTracks(station.id, "") }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ tracks ->
                    queue.addAll(tracks)
                    // Moves to the first newly added track: with 3 tracks and index 2, a batch of
                    // 5 makes the size 8 and index 3.
                    index++
                    playCurrent()
                }, { fail(PlaybackStateCompat.ERROR_CODE_APP_ERROR, R.string.playback_error) }))
    }

    /** The id the server gave this device, read from the user's devices once. */
    private fun device(): Single<Int> = deviceId?.let { Single.just(it) } ?: users.get().map { user ->
        val uniqueId = deviceProvider.device().id
        (user.devices?.firstOrNull { it.uniqueId == uniqueId }?.id ?: 0).also { deviceId = it }
    }

    private fun playCurrent() {
        val track = queue.getOrNull(index) ?: return
        releasePlayer()
        error = null
        setState(PlaybackStateCompat.STATE_BUFFERING)
        publishMetadata(track)
        // The stream location is looked up for this device and track; prepare() runs when it
        // arrives.
        stream(device().flatMap { streams.mediaAsset(it, track.id) })
        // The skips are counted once the server knows this track started.
        val station = station ?: return logPlay(track, PlaybackAction.PLAY)
        // Log errors become Unit so the skip count is still fetched; a failed count becomes 0,
        // which turns skipping off until the next track.
        work.add(log(track, PlaybackAction.PLAY).onErrorReturnItem(Unit)
                .flatMap { services.create(SkipsApi::class.java).skipsRemaining(station.id, deviceId ?: 0) }
                .map { it.value }
                .onErrorReturnItem(0)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ skipsRemaining = it; publishState() }, {}))
    }

    private fun stream(asset: Single<MediaAsset>) {
        streamRequest.set(asset.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ prepare(it.location!!) }, { fail(PlaybackStateCompat.ERROR_CODE_APP_ERROR, R.string.playback_error) }))
    }

    private fun prepare(location: String) {
        val player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector(handler, FixedTrackSelection.Factory()),
                DefaultLoadControl())
        player.addListener(this)
        val dataSource = DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), null)
        player.prepare(ExtractorMediaSource(Uri.parse(location), dataSource, DefaultExtractorsFactory(), null, null))
        player.playWhenReady = true
        exoPlayer = player
    }

    private fun releasePlayer() {
        exoPlayer?.let {
            // The listener is removed before release, so no later events from this player reach
            // the service.
            it.removeListener(this)
            it.release()
        }
        exoPlayer = null
    }

    // endregion

    // region Controls

    private fun resume() {
        val player = exoPlayer
        // With a player, play resumes; without one (after an error or the end of a list) the
        // current track is loaded again, or a station fetches tracks when its queue has none.
        when {
            player != null -> {
                player.playWhenReady = true
                // If still buffering, the READY callback sets PLAYING later.
                if (player.playbackState == ExoPlayer.STATE_READY) setState(PlaybackStateCompat.STATE_PLAYING)
            }
            // After an error the same item is tried again.
            queue.getOrNull(index) != null -> playCurrent()
            station != null -> loadStationTracks()
        }
    }

    private fun pause() {
        val player = exoPlayer ?: return
        player.playWhenReady = false
        logPlay(queue.getOrNull(index), PlaybackAction.PAUSE)
        if (player.playbackState == ExoPlayer.STATE_READY) setState(PlaybackStateCompat.STATE_PAUSED)
    }

    /** A skip on a station takes one of its skips; none is left when the server says so. */
    private fun next(skipped: Boolean) {
        // A station skip with no skips left is refused before anything is logged.
        if (skipped && station != null && skipsRemaining <= 0) return
        queue.getOrNull(index)?.let { logPlay(it, if (skipped) PlaybackAction.SKIP else PlaybackAction.COMPLETE) }
        // Counted down locally so the next skip is refused without waiting for the server's new
        // count.
        if (skipped && station != null) skipsRemaining--
        when {
            // Order matters: a station is handled first, so it never shuffles or repeats, and it
            // fetches more tracks once the last one is done.
            station != null && index + 1 >= queue.size -> loadStationTracks()
            queue.isEmpty() -> Unit
            // Shuffle picks any other index at random; with one track there is none, so the same
            // track plays again. E.g. size 4, index 1 gives one of 0, 2 or 3.
            shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE -> { index = (queue.indices - index).shuffled().firstOrNull() ?: index; playCurrent() }
            index + 1 < queue.size -> { index++; playCurrent() }
            repeatMode != PlaybackStateCompat.REPEAT_MODE_NONE -> { index = 0; playCurrent() }
            else -> { releasePlayer(); setState(PlaybackStateCompat.STATE_STOPPED) }
        }
    }

    private fun previous() {
        // Stations and the first track of a list restart the current track instead of going back.
        if (station != null || index <= 0) {
            exoPlayer?.seekTo(0)
        } else {
            index--
            playCurrent()
        }
        publishState()
    }

    /** Likes, dislikes or (null) un-rates the playing track of a station. */
    private fun rate(rating: Rating?) {
        // Only the playing station track can be rated; otherwise nothing is sent.
        val station = station ?: return
        val track = queue.getOrNull(index) ?: return
        val vote = if (rating == null) stations.deleteVote(station.id, track.id) else stations.voteTrack(station.id, track.id, rating)
        work.add(vote.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The track keeps the server's vote, or none after removal, so later metadata
                    // shows the rating.
                    track.vote = if (rating == null) null else it
                    // Republished only if the same track object is still playing; the queue may
                    // have moved on while the vote was sent.
                    if (queue.getOrNull(index) === track) publishMetadata(track)
                }, {}))
    }

    private fun logPlay(track: Track?, action: PlaybackAction) {
        track ?: return
        work.add(log(track, action).subscribeOn(Schedulers.io()).subscribe({}, {}))
    }

    private fun log(track: Track, action: PlaybackAction): Single<Any> {
        // The play is credited to the station when there is one; for lists and stakkars
        // sourceStation is null.
        val source = PlaySource(sourceStation = station?.id)
        return device().flatMap { streams.logPlay(it, source, track.id, action, System.currentTimeMillis()) }
    }

    // endregion

    // region Session

    private fun publishMetadata(track: Track) {
        val station = station
        // Both forms of each vote action map to a thumb; any other or no vote is unrated.
        val rating = when (track.vote?.action) {
            "Liked", "Like" -> RatingCompat.newThumbRating(true)
            "Disliked", "Dislike" -> RatingCompat.newThumbRating(false)
            else -> RatingCompat.newUnratedRating(RatingCompat.RATING_THUMB_UP_DOWN)
        }
        mediaSession.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.name)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.releaseName)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.duration * 1000L)
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, station?.image)
                .putString(MusicServiceConstants.KEY_STATION_KEY, station?.let { "${it.id}/${track.id}/$index" })
                .putLong(MusicServiceConstants.KEY_STATION_ID, station?.id?.toLong() ?: 0)
                .putString(MusicServiceConstants.KEY_STATION_TYPE, station?.type?.name)
                .putLong(MusicServiceConstants.KEY_SONG_ID, track.songId.toLong())
                .putLong(MusicServiceConstants.KEY_TRACK_ID, track.id.toLong())
                .putLong(MusicServiceConstants.KEY_QUEUE_ID, index.toLong())
                .putLong(MusicServiceConstants.KEY_HAS_LYRICS, 1)
                .build())
        PlayerWidget.requestUpdate(this)
    }

    private fun setState(state: Int) {
        this.state = state
        publishState()
        // The widget is refreshed on state changes, not on the ticks that call publishState
        // directly.
        PlayerWidget.requestUpdate(this)
    }

    private fun fail(code: Int, message: Int) {
        releasePlayer()
        error = code to getString(message)
        setState(PlaybackStateCompat.STATE_ERROR)
    }

    private fun publishState() {
        var actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
        actions = actions or when {
            // A station offers rating, and skipping only while the server reports skips left.
            station != null -> PlaybackStateCompat.ACTION_SET_RATING or
                    (if (skipsRemaining > 0) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L)
            stakkar != null -> 0L
            else -> PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE or
                    PlaybackStateCompat.ACTION_SET_REPEAT_MODE
        }
        val builder = PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, exoPlayer?.currentPosition ?: 0, if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
        error?.let { builder.setErrorMessage(it.first, it.second) }
        mediaSession.setPlaybackState(builder.build())
        // The pending tick is cleared and posted again only while playing, so ticks stop on pause,
        // buffering or error.
        handler.removeCallbacks(ticker)
        if (state == PlaybackStateCompat.STATE_PLAYING) handler.postDelayed(ticker, 1000)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            ExoPlayer.STATE_BUFFERING -> setState(PlaybackStateCompat.STATE_BUFFERING)
            // READY means playing or paused depending on playWhenReady, as set by resume and
            // pause.
            ExoPlayer.STATE_READY -> setState(if (playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            // The end of a track is not a skip: it logs COMPLETE and uses no station skip.
            ExoPlayer.STATE_ENDED -> next(false)
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) = fail(PlaybackStateCompat.ERROR_CODE_APP_ERROR, R.string.playback_error)

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?) {}

    /**
     * A jump in position is published at once rather than at the next tick.
     */
    override fun onPositionDiscontinuity() = publishState()

    // endregion

    // region Queue

    override fun playTrack(position: Int) {
        if (position !in queue.indices) return
        index = position
        playCurrent()
    }

    override fun moveTrack(source: Int, target: Int) {
        if (source !in queue.indices || target !in queue.indices) return
        queue.add(target, queue.removeAt(source))
        // The playing index follows its track: source 1 to target 4 with index 3 gives 2, because
        // the tracks between move one place toward source.
        index = when (index) {
            source -> target
            in minOf(source, target)..maxOf(source, target) -> if (source < target) index - 1 else index + 1
            else -> index
        }
        queue.getOrNull(index)?.let { publishMetadata(it) }
    }

    override fun removeTrack(position: Int) {
        // A station's playing track cannot be removed.
        if (position !in queue.indices || (position == index && station != null)) return
        queue.removeAt(position)
        // Removing an earlier track shifts the playing one down by one.
        if (position < index) index--
        else if (position == index) {
            // The playing track of a list goes: the one after it plays, or play stops at the list's end.
            if (index < queue.size) return playCurrent()
            // Removing the last, playing track stops play and leaves the index on the new last
            // track: size 3 with index 2 becomes size 2 with index 1.
            index = queue.lastIndex
            releasePlayer()
            setState(PlaybackStateCompat.STATE_STOPPED)
        }
        queue.getOrNull(index)?.let { publishMetadata(it) }
    }

    override fun getTracks(): List<Track>? = queue.toList()

    // endregion

    companion object
}
