package com.galraro.presentation.album.view

import android.content.Intent
import com.galraro.android.nada.R
import com.galraro.presentation.common.DetailActivity

/**
 * An album (extra album_id_key), or the album of a song (extra song_id_key): no repository of the
 * app serves an album by its id, so a song's album is found through the song. An album given by
 * its id can be added to or removed from the user's favourites.
 */
class AlbumActivity : DetailActivity() {

    override fun load() {
        val songId = intent.getIntExtra("song_id_key", -1)
        val albumId = intent.getIntExtra("album_id_key", -1)
        when {
            // A song id wins over an album id; the album shows by the song's release name, with no
            // favourite button.
            songId >= 0 -> tracks.getTrack(songId).onMain({ show(it.releaseName, it.name, null) },
                    { showError(R.string.loading_album_error) })
            // If the favourite state cannot be read, no button appears.
            albumId >= 0 -> {
                // Title, subtitle and image stay blank; only the button has data here.
                show(null, null, null)
                // The favourite albums list drops the album unfavourited here.
                tracks.isAlbumFavourited(albumId).onMain({ favourited ->
                    showFollow(favourited, R.string.unfavourite_title to R.string.favourite_title) { favourite ->
                        if (favourite) tracks.favouriteAlbum(albumId)
                        else tracks.unfavouriteAlbum(albumId).doOnSuccess { setResult(RESULT_OK, Intent().putExtra("unfavourited_album_id_key", albumId)) }
                    }
                }, {})
            }
            else -> showError(R.string.loading_album_error)
        }
    }
}
