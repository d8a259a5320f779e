/*
 * Build placeholder until issue 13 brings the real one: the music service's binder as the
 * activity feed uses it (player.play(stakkar)); nothing hands one out yet.
 */
package com.galraro.service.music

import android.os.Binder
import com.galraro.data.station.model.Stakkar

interface MusicPlayerService {
    abstract class MusicPlayerBinder : Binder() {
        abstract val player: Player
    }

    interface Player {
        fun play(stakkar: Stakkar)
    }
}
