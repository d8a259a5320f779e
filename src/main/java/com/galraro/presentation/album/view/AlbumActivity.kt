package com.galraro.presentation.album.view

import com.galraro.android.nada.R
import com.galraro.presentation.common.DetailActivity

/**
 * An album (extra album_id_key), or the album of a song (extra song_id_key): no repository of the
 * app serves an album by its id, so a song's album is found through the song.
 */
class AlbumActivity : DetailActivity() {

    override fun load() {
        val songId = intent.getIntExtra("song_id_key", -1)
        val albumId = intent.getIntExtra("album_id_key", -1)
        when {
            songId >= 0 -> tracks.getTrack(songId).onMain({ show(it.releaseName, it.name, null) },
                    { showError(R.string.loading_album_error) })
            albumId >= 0 -> show(null, null, null)
            else -> showError(R.string.loading_album_error)
        }
    }
}
