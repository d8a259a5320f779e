/*
 * Replaces the value it receives with the similar-artist list it holds, so the caller gets the
 * network list back.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.Artist
import io.reactivex.functions.Function

internal class SimilarArtistsMapper(private val artists: List<Artist>) : Function<Any, List<Artist>> {
    override fun apply(it: Any): List<Artist> = returnSimilarArtists(it)
    fun returnSimilarArtists(nothin: Any) = artists
}
