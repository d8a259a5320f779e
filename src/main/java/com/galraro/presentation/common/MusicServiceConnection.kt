package com.galraro.presentation.common

import android.content.ComponentName
import android.content.ServiceConnection

/** A connection to the music service that has nothing to do when the service goes away. */
interface MusicServiceConnection : ServiceConnection {
    override fun onServiceDisconnected(name: ComponentName) {}
}
