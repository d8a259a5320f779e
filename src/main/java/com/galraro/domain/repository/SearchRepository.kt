/*
 * Contract for one search whose five flags choose the kinds of result it includes.
 */
package com.galraro.domain.repository

import com.galraro.data.search.model.SearchResults
import io.reactivex.Single

interface SearchRepository {
    fun search(query: String, artist: Boolean, station: Boolean, user: Boolean, album: Boolean, song: Boolean): Single<SearchResults>
}
