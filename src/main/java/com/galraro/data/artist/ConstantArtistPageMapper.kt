/*
 * Ignores its input and emits the page it was constructed with, so a save's result becomes the
 * original paged artist response.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.Artist
import com.galraro.data.util.PagedResponse
import io.reactivex.functions.Function

internal class ConstantArtistPageMapper(private val artists: PagedResponse<Artist>) : Function<Any, PagedResponse<Artist>> {
    override fun apply(it: Any): PagedResponse<Artist> = returnArtistPage(it)
    fun returnArtistPage(nothin: Any) = artists
}
