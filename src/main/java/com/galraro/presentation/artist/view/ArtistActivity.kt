/*
 * Shows the artist passed in at once, then replaces it with the repository's copy. It also shows a
 * follow button in its current state and a row of similar artists. Tapping a similar artist opens
 * another screen of this kind. An unfollow sets the screen's result to the artist's id.
 */
package com.galraro.presentation.artist.view

import android.content.Intent
import com.galraro.android.nada.R
import com.galraro.data.artist.model.Artist
import com.galraro.presentation.common.DetailActivity
import com.galraro.presentation.common.extensions.startActivity
import com.galraro.presentation.common.extensions.withExtras

/** An artist (extra artist_key): name, image, similar artists, and follow (an unfollow is the screen's result). */
class ArtistActivity : DetailActivity() {

    override fun load() {
        // If the extra is missing, the screen only shows the error and loads nothing.
        val given = intent.getParcelableExtra<Artist>("artist_key") ?: return showError(R.string.loading_artist_error)
        show(given.name, null, given.image)
        // Passes true to the lookup and shows the returned artist's name and image.
        artists.getArtist(given.id, true).onMain({ show(it.name, null, it.image) }, { showError(R.string.loading_artist_error) })
        artists.isFollowingArtist(given.id).onMain({ following ->
            showFollow(following) { follow ->
                // The followed artists list drops the artist unfollowed here.
                if (follow) artists.followArtist(given.id)
                else artists.unfollowArtist(given.id).doOnSuccess { setResult(RESULT_OK, Intent().putExtra("unfollowed_artist_id_key", given.id)) }
            }
        }, {})
        // The similar artists list gets no load-more callback, so it never pages.
        artists.getSimilarArtists(given.id).onMain({ similar ->
            showList(ArtistAdapter(imageManager, null) { startActivity(ArtistActivity::class) { withExtras("artist_key" to it) } }
                    .apply { items = similar })
        }, {})
    }
}
