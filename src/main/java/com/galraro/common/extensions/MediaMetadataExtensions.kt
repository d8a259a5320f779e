/*
 * Extension getters that each read one key from a MediaMetadataCompat, giving null where the key
 * is missing.
 */
package com.galraro.common.extensions

import android.support.v4.media.MediaMetadataCompat

fun MediaMetadataCompat.title(): CharSequence? = getText(MediaMetadataCompat.METADATA_KEY_TITLE)

fun MediaMetadataCompat.artist(): String? = getString(MediaMetadataCompat.METADATA_KEY_ARTIST)

/**
 * Checks the key first because getLong gives 0 for a missing key, so null tells an absent duration
 * apart from a zero one.
 */
fun MediaMetadataCompat.duration(): Long? =
        if (containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) getLong(MediaMetadataCompat.METADATA_KEY_DURATION) else null

fun MediaMetadataCompat.artUrl(): String? = getString(MediaMetadataCompat.METADATA_KEY_ART_URI)

fun MediaMetadataCompat.displayTitle(): CharSequence? = description.title

fun MediaMetadataCompat.displaySubtitle(): CharSequence? = description.subtitle

/**
 * valueOf throws IllegalArgumentException when the stored text is not the name of a StationType
 * constant.
 */
fun MediaMetadataCompat.stationType(): com.galraro.service.music.model.Station.StationType? =
        getString(com.galraro.service.music.model.MusicServiceConstants.KEY_STATION_TYPE)
                ?.let { com.galraro.service.music.model.Station.StationType.valueOf(it) }
