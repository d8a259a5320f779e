/*
 * Discards the incoming value and returns the followed-artist list captured at construction, once
 * the local save finishes.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.Artist
import io.reactivex.functions.Function

internal class FollowedArtistsMapper(private val artists: List<Artist>) : Function<Any, List<Artist>> {
    override fun apply(it: Any): List<Artist> = returnArtists(it)
    private fun returnArtists(dontCare: Any) = artists
}
