package com.galraro.service.music.model

/** The music session's metadata keys for what the standard keys do not hold. */
object MusicServiceConstants {
    /**
     * Extras next to the standard metadata; KEY_STATION_KEY holds "stationId/trackId/queueIndex".
     */
    const val KEY_STATION_KEY = "com.galraro.station_key"
    const val KEY_STATION_ID = "com.galraro.station_id"
    const val KEY_STATION_TYPE = "com.galraro.station_type"
    const val KEY_SONG_ID = "com.galraro.song_id"
    const val KEY_TRACK_ID = "com.galraro.track_id"
    const val KEY_QUEUE_ID = "com.galraro.queue_id"
    const val KEY_HAS_LYRICS = "com.galraro.has_lyrics"
    const val KEY_CLICK_URI = "com.galraro.click_uri"

    /**
     * KEY_STATION_TYPE is written as an enum name, so these names must match the types written.
     */
    enum class StationType { SINGLE_ARTIST, ARTIST, ARTIST_SHUFFLE, ALBUM, GENRE, USER, AD }
}
