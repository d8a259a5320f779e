/*
 * Turns a paged artist response into its plain results list, as used for the followed artists.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.Artist
import com.galraro.data.util.PagedResponse
import io.reactivex.functions.Function

internal object ArtistListExtractor : Function<PagedResponse<Artist>, List<Artist>> {
    override fun apply(it: PagedResponse<Artist>): List<Artist> = it.results
}
