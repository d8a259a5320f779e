package com.galraro.data.track.model

/** A line of a song's timed lyrics: from when (ms into the song) it is sung, and its text. */
data class LyricRow(val time: Long, val text: String)
