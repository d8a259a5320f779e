/*
 * Offers two items, and the tapped index picks the action: 0 plays and any other adds to the
 * user's songs. Playing fetches the track and starts the music service on a one-track list titled
 * with the track's name. Adding favourites the track id. A failure in either shows a toast, and so
 * does a successful add.
 */
package com.galraro.presentation.track.options

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.common.playInMusicService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** What can be done with a song: play it, or add it to the user's songs. */
class TrackOptionsDialog(private val ctx: Context, private val trackId: Int) {

    /**
     * The repository comes from the application component, so the context's application must be a
     * TunedApplication or the cast throws.
     */
    private val tracks = (ctx.applicationContext as TunedApplication).applicationComponent.trackRepository()

    fun show(): AlertDialog = AlertDialog.Builder(ctx)
            .setItems(arrayOf(ctx.getString(R.string.track_option_play), ctx.getString(R.string.player_star))) { _, which ->
                if (which == 0) play() else addToSongs()
            }
            .show()

    private fun play() {
        tracks.getTrack(trackId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ track ->
            ctx.playInMusicService { it.play(listOf(track), 0, track.name) }
        }, { Toast.makeText(ctx, R.string.generic_error_message, Toast.LENGTH_SHORT).show() })
    }

    private fun addToSongs() {
        tracks.favourite(trackId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { Toast.makeText(ctx, R.string.starred_song_added_message, Toast.LENGTH_SHORT).show() },
                { Toast.makeText(ctx, R.string.collection_error_message, Toast.LENGTH_SHORT).show() })
    }
}
