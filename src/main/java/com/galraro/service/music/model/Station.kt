package com.galraro.service.music.model

/** The station kinds as the collapsed player reads them from the session's metadata. */
class Station {
    /**
     * Read from KEY_STATION_TYPE by name, so these names must match the written ones.
     */
    enum class StationType { SINGLE_ARTIST, ARTIST, ARTIST_SHUFFLE, ALBUM, GENRE, USER, AD }
}
