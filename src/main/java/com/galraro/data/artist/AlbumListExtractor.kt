/*
 * Drops the paging metadata from an artist's albums response and hands on only the album results
 * list.
 */
package com.galraro.data.artist

import com.galraro.data.album.model.Album
import com.galraro.data.util.PagedResponse
import io.reactivex.functions.Function

internal object AlbumListExtractor : Function<PagedResponse<Album>, List<Album>> {
    override fun apply(it: PagedResponse<Album>): List<Album> = it.results
}
