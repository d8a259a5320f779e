package com.galraro.presentation.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.galraro.service.music.MusicPlayerService
import com.galraro.service.music.MusicPlayerServiceImpl

/** A connection to the music service that has nothing to do when the service goes away. */
interface MusicServiceConnection : ServiceConnection {
    /**
     * Nothing is kept that needs clearing when the service goes away.
     */
    override fun onServiceDisconnected(name: ComponentName) {}
}

/** Binds the music service once, hands [play] its player, and unbinds (the service plays on, started). */
fun Context.playInMusicService(play: (MusicPlayerService.Player) -> Unit) {
    bindService(Intent(this, MusicPlayerServiceImpl::class.java), object : MusicServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The binder must be the music service's own MusicPlayerBinder.
            play((binder as MusicPlayerService.MusicPlayerBinder).player)
            // Unbinding once the player is handed over; the binding lasts only for this call.
            unbindService(this)
        }
    }, Context.BIND_AUTO_CREATE)
}
