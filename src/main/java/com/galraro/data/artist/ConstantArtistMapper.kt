/*
 * Ignores whatever value it receives and returns the artist it was built with, replacing a save's
 * result.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.Artist
import io.reactivex.functions.Function

internal class ConstantArtistMapper(private val artist: Artist) : Function<Any, Artist> {
    override fun apply(it: Any): Artist = returnArtist(it)
    fun returnArtist(nothin: Any) = artist
}
