/*
 * Sends a search request over Retrofit and turns the grouped response into SearchResults. search
 * converts each true flag into a quoted type name and sends it as a repeated "types" query
 * parameter. SearchResultMapper then maps the returned list of groups. The returned Single does
 * not send the request until it is subscribed.
 */
package com.galraro.data.search

import com.galraro.domain.repository.SearchRepository
import com.galraro.data.search.model.SearchResults
import com.galraro.data.search.model.response.ElasticSearchResult
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

class SearchManager(retrofit: Retrofit) : SearchRepository {

    private val searchApi: SearchApi = retrofit.create(SearchApi::class.java)

    override fun search(query: String, artist: Boolean, station: Boolean, user: Boolean, album: Boolean, song: Boolean): Single<SearchResults> {

        // A false flag leaves its value null, and Retrofit skips null query parameters, so only
        // chosen types are sent. For example, artist and song set to true give
        // types="artist"&types="song".
        var artistType: String? = null
        if (artist) artistType = "\"artist\""

        var stationType: String? = null
        if (station) stationType = "\"station\""

        var userType: String? = null
        if (user) userType = "\"user\""

        var albumType: String? = null
        if (album) albumType = "\"album\""

        var songType: String? = null
        if (song) songType = "\"song\""

        return searchApi.search(query, artistType, stationType, userType, albumType, songType).map(SearchResultMapper)
    }

    /**
     * All five parameters share the key "types", so each non-null argument adds one more
     * occurrence of that key to the URL.
     */
    private interface SearchApi {
        @GET("search")
        fun search(@Query("q") query: String,
                   @Query("types") artist: String?,
                   @Query("types") station: String?,
                   @Query("types") user: String?,
                   @Query("types") album: String?,
                   @Query("types") song: String?
        ): Single<List<ElasticSearchResult>>
    }
}
