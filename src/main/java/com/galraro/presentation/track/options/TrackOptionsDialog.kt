package com.galraro.presentation.track.options

import android.content.ComponentName
import android.content.Context
import android.os.IBinder
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.common.MusicServiceConnection
import com.galraro.service.music.MusicPlayerService
import com.galraro.service.music.MusicPlayerServiceImpl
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
            ctx.bindService(android.content.Intent(ctx, MusicPlayerServiceImpl::class.java), object : MusicServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    (binder as MusicPlayerService.MusicPlayerBinder).player.play(listOf(track), 0, track.name)
                    ctx.unbindService(this)
                }
            }, Context.BIND_AUTO_CREATE)
        }, { Toast.makeText(ctx, R.string.generic_error_message, Toast.LENGTH_SHORT).show() })
    }

    private fun addToSongs() {
        tracks.favourite(trackId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { Toast.makeText(ctx, R.string.starred_song_added_message, Toast.LENGTH_SHORT).show() },
                { Toast.makeText(ctx, R.string.collection_error_message, Toast.LENGTH_SHORT).show() })
    }

    private fun removeFromSongs() {
        tracks.unfavourite(trackId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { Toast.makeText(ctx, R.string.starred_song_removed_message, Toast.LENGTH_SHORT).show(); onRemoved() },
                { Toast.makeText(ctx, R.string.collection_error_message, Toast.LENGTH_SHORT).show() })
    }
}
