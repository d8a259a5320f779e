/*
 * Fills the shared detail screen from the intent: a parcelled playlist gives its name and image,
 * an id alone an empty header, anything else the loading error.
 */
package com.galraro.presentation.playlist.view

import com.galraro.android.nada.R
import com.galraro.data.playlist.model.Playlist
import com.galraro.presentation.common.DetailActivity

/** A playlist (extra playlist_key, or playlist_id_key from the feed). */
class PlaylistActivity : DetailActivity() {

    override fun load() {
        val given = intent.getParcelableExtra<Playlist>("playlist_key")
        when {
            given != null -> show(given.name, null, given.image)
            intent.hasExtra("playlist_id_key") -> show(null, null, null)
            else -> showError(R.string.loading_playlist_error)
        }
    }
}
