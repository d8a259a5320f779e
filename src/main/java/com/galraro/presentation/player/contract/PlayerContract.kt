/*
 * Every request goes through run(), which subscribes on io, observes on the main thread and adds
 * the subscription to work. destroy() clears them all. The presenter keeps three pieces of state
 * between calls. songId drops stale favourite answers, and starred is the state the star button
 * flips. lyrics gates position updates: it stays null until a load succeeds and returns to null on
 * onLyricReset. Several lifecycle and player hooks have empty bodies, and attach keeps only the
 * view.
 */
package com.galraro.presentation.player.contract

import android.graphics.Bitmap
import com.galraro.common.media.MediaMetadataUtils
import com.galraro.data.track.model.LyricRow
import com.galraro.domain.repository.TrackRepository
import com.galraro.service.music.MediaControllerProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The expanded player's presenter: the playing song's star (the user's track collection), its
 * lyrics following the position, the skips label of stations, and the queue and settings screens.
 */
class PlayerContract @Inject constructor(private val tracks: TrackRepository, private val controllers: MediaControllerProvider) {

    interface View2 {
        fun showPlaybackOptions()
        fun showSkipsRemaining()
        fun hideSkipsRemaining()
        fun setLikeEnabled(enabled: Boolean)
        fun toggleShuffle()
        fun showAdDialog()
        fun setStarred(isStarred: Boolean)
        fun showCollectionError()
        fun showStarredSongAdded()
        fun setBlurBitmap(bitmap: Bitmap)
        fun showLyricPanel()
        fun hideLyricPanel()
        fun showLyricLoading()
        fun showLyrics(lyric: List<LyricRow>)
        fun showEmptyLyric()
        fun updateLyricPosition(position: Long)
        fun showQueue()
        fun showSettings()
    }

    interface ViewCallbacks {
        fun onStart()
        fun onStop()
        fun onDestroy()
    }

    private lateinit var view: View2
    private val work = CompositeDisposable()
    /**
     * This is the song id from the latest onMediaIdChanged; favourite answers for any other id are
     * ignored.
     */
    private var songId = 0
    /**
     * onStarClicked flips this last known state. It is set only by a favourite answer for the
     * current song or by a successful toggle.
     */
    private var starred = false
    /**
     * While this is null, onPositionChanged sends nothing to the view.
     */
    private var lyrics: List<LyricRow>? = null

    fun attach(view: View2, callbacks: ViewCallbacks) {
        this.view = view
    }

    fun start(state: Any?) {}

    fun resume() {}

    fun pause() {}

    /**
     * clear() disposes every pending request but leaves the container usable, so requests can
     * still be added after destroy.
     */
    fun destroy() = work.clear()

    /** A station's track: its skips are shown anew (a track list has none to count). */
    fun onTrackChanged() {
        // With no media controller or no metadata, the skips label is hidden.
        val metadata = controllers.mediaController()?.metadata
        if (metadata != null && !MediaMetadataUtils.getStationKey(metadata).isNullOrBlank()) view.showSkipsRemaining()
        else view.hideSkipsRemaining()
    }

    fun onMetadataLoaded() {}

    fun onBlurBitmapReady(bitmap: Bitmap) {}

    fun onLyricReset() {
        lyrics = null
    }

    /**
     * A visible panel is hidden and nothing is loaded. Each time the panel is opened, the lyrics
     * are fetched again.
     */
    fun onLyricClicked(visible: Boolean, songId: Int) {
        if (visible) {
            view.hideLyricPanel()
            return
        }
        view.showLyricPanel()
        view.showLyricLoading()
        // Each line such as "[01:02.50]Hello" becomes 1×60000 + 2×1000 + 50×10 = 62500 ms. A
        // missing ".xx" counts as 0, and lines that do not match are dropped. A failed load shows
        // the empty state and leaves lyrics as it was.
        run(tracks.getLyrics(songId).map { parse(it.raw) }, { rows ->
            lyrics = rows
            if (rows.isEmpty()) view.showEmptyLyric() else view.showLyrics(rows)
        }, { view.showEmptyLyric() })
    }

    /**
     * The field is set before the request, so a slow answer can be checked against it.
     */
    fun onMediaIdChanged(songId: Int) {
        this.songId = songId
        // If the id changes from 5 to 6 before 5's answer arrives, that answer no longer equals
        // this.songId and is dropped.
        run(tracks.isFavourited(songId), { if (songId == this.songId) { starred = it; view.setStarred(it) } }, {})
    }

    fun onStarClicked(songId: Int) {
        // The new state comes from the starred field, not from the songId passed in. The field
        // changes only after the server succeeds, so a failure leaves both the field and the
        // button as they were.
        val star = !starred
        run(if (star) tracks.favourite(songId) else tracks.unfavourite(songId), {
            starred = star
            view.setStarred(star)
            if (star) view.showStarredSongAdded()
        }, { view.showCollectionError() })
    }

    fun prepareRating() {}

    /**
     * Positions are forwarded only after a lyric load has succeeded and before the next reset.
     */
    fun onPositionChanged(position: Long) {
        if (lyrics != null) view.updateLyricPosition(position)
    }

    fun toggleShuffle() = view.toggleShuffle()

    fun openQueue() = view.showQueue()

    fun openSettings() = view.showSettings()

    /**
     * Both callbacks run on the main thread, so they may touch the view and the presenter's fields
     * directly.
     */
    private fun <T> run(single: Single<T>, success: (T) -> Unit, failure: (Throwable) -> Unit) {
        work.add(single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, failure))
    }

    /** Lines of "[mm:ss.xx]text", in time order. */
    private fun parse(raw: String): List<LyricRow> = raw.lines().mapNotNull { line ->
        Regex("""\[(\d+):(\d+)(?:\.(\d+))?](.*)""").matchEntire(line.trim())?.destructured?.let { (m, s, cs, text) ->
            LyricRow(m.toLong() * 60_000 + s.toLong() * 1000 + (cs.ifEmpty { "0" }.toLong() * 10), text)
        }
    }.sortedBy { it.time }
}
