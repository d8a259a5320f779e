package com.galraro.service.music

import com.galraro.data.station.model.Stakkar
import com.galraro.data.station.model.Station
import com.galraro.data.track.model.Track

/** What the music service's binder gives the screens that bind to it. */
interface MusicPlayerService {

    interface MusicPlayerBinder {
        val player: Player
    }

    interface Player {
        fun play(stakkar: Stakkar)
        fun play(station: Station)
        /**
         * position is the index in tracks to start from. TrackOptionsDialog passes 0 for a single
         * track, with its name as title.
         */
        fun play(tracks: List<Track>, position: Int, title: String?)
        /** Skips left on the playing station, as the server last counted them. */
        fun getSkipsRemaining(): Int
    }
}
