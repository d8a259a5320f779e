package com.galraro.service.music

import com.galraro.data.track.model.Track

/** The music service's queue, as the queue screen edits it. */
interface MusicPlayer {

    /**
     * This is distinct from MusicPlayerService.MusicPlayerBinder, which gives a Player rather than
     * this queue.
     */
    interface MusicPlayerBinder {
        val service: MusicPlayer
    }

    fun playTrack(position: Int)
    fun moveTrack(source: Int, target: Int)
    fun removeTrack(position: Int)
    fun getTracks(): List<Track>?
}
