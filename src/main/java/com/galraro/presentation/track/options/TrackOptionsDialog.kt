package com.galraro.presentation.track.options

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.common.playInMusicService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** What can be done with a song: play it, add it to the user's songs, or remove it from them ([onRemoved] hears that). */
class TrackOptionsDialog @JvmOverloads constructor(private val ctx: Context, private val trackId: Int, private val onRemoved: () -> Unit = {}) {

    private val tracks = (ctx.applicationContext as TunedApplication).applicationComponent.trackRepository()

    fun show(): AlertDialog = AlertDialog.Builder(ctx)
            .setItems(arrayOf(ctx.getString(R.string.track_option_play), ctx.getString(R.string.player_star), ctx.getString(R.string.player_unstar))) { _, which ->
                when (which) { 0 -> play(); 1 -> addToSongs(); else -> removeFromSongs() }
            }
            .show()

    private fun play() {
        tracks.getTrack(trackId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ track ->
            ctx.playInMusicService { it.play(listOf(track), 0, track.name) }
        }, { Toast.makeText(ctx, R.string.generic_error_message, Toast.LENGTH_SHORT).show() })
    }

    private fun addToSongs() = changeSongs(tracks.favourite(trackId), R.string.starred_song_added_message) {}

    private fun removeFromSongs() = changeSongs(tracks.unfavourite(trackId), R.string.starred_song_removed_message, onRemoved)

    private fun changeSongs(change: Single<Any>, done: Int, then: () -> Unit) {
        change.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { Toast.makeText(ctx, done, Toast.LENGTH_SHORT).show(); then() },
                { Toast.makeText(ctx, R.string.collection_error_message, Toast.LENGTH_SHORT).show() })
    }
}
