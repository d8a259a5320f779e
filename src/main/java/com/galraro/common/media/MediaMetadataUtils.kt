package com.galraro.common.media

import android.support.v4.media.MediaMetadataCompat
import com.galraro.service.music.model.MusicServiceConstants

/** The station kind of the playing item, if it comes from a station. */
fun MediaMetadataCompat?.getStationType(): MusicServiceConstants.StationType? = MediaMetadataUtils.getStationType(this)

/** Whether the playing item comes from a station. */
fun MediaMetadataCompat?.isStation(): Boolean = this != null && MediaMetadataUtils.getStationId(this) > 0

/** Whether the metadata is of a track (not yet known, it is a station still loading). */
fun MediaMetadataCompat?.isValidTrack(): Boolean = this != null && getLong(MusicServiceConstants.KEY_TRACK_ID) > 0

/** Reads the music service's metadata of the playing item. */
object MediaMetadataUtils {
    fun getStationKey(m: MediaMetadataCompat): String? = m.getString(MusicServiceConstants.KEY_STATION_KEY)
    /**
     * getLong gives 0 for a missing key, so isStation treats an absent id and 0 alike as not a
     * station.
     */
    fun getStationId(m: MediaMetadataCompat): Long = m.getLong(MusicServiceConstants.KEY_STATION_ID)
    /**
     * An absent key or null metadata gives null. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    fun getStationType(m: MediaMetadataCompat?): MusicServiceConstants.StationType? =
            m?.getString(MusicServiceConstants.KEY_STATION_TYPE)?.let { MusicServiceConstants.StationType.valueOf(it) }
    /**
     * This is null when the key is absent, so a missing duration is not read as 0.
     */
    fun getDuration(m: MediaMetadataCompat): Long? =
            if (m.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) m.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) else null
    /**
     * getString returns the title as plain text, dropping any styling that title() keeps.
     */
    fun getTitle(m: MediaMetadataCompat): String? = m.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    fun getArtist(m: MediaMetadataCompat): String? = m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
    fun getArtUrl(m: MediaMetadataCompat): String? = m.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
    /**
     * Only exactly 1 counts. Any other number is false, and so is a missing key, which reads as 0.
     */
    fun hasLyrics(m: MediaMetadataCompat): Boolean = m.getLong(MusicServiceConstants.KEY_HAS_LYRICS) == 1L
    /**
     * toInt keeps the low 32 bits, so an id above Int.MAX_VALUE wraps. The same holds for the
     * track and queue ids below.
     */
    fun getSongId(m: MediaMetadataCompat): Int = m.getLong(MusicServiceConstants.KEY_SONG_ID).toInt()
    fun getClickUri(m: MediaMetadataCompat): String? = m.getString(MusicServiceConstants.KEY_CLICK_URI)
    fun getTrackId(m: MediaMetadataCompat): Int = m.getLong(MusicServiceConstants.KEY_TRACK_ID).toInt()
    fun getQueueId(m: MediaMetadataCompat): Int = m.getLong(MusicServiceConstants.KEY_QUEUE_ID).toInt()
}
