package com.galraro.data.playback

/** Where a played track came from: a station, a playlist, or the queue. */
data class PlaySource(val sourceStation: Int? = null, val sourcePlaylist: Int? = null) {
    /**
     * The station wins when both are set. This is null when neither is set, as for the queue.
     */
    val sourceId: Int? get() = sourceStation ?: sourcePlaylist
}
