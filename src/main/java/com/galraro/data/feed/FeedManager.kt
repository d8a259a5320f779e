/*
 * Fetches a user's activity feed through Retrofit and converts the response items to the
 * data-layer model with FeedItemConverter.
 */
package com.galraro.data.feed

import com.galraro.domain.repository.FeedRepository
import com.galraro.data.feed.model.FeedItem

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path

class FeedManager(private val retrofit: Retrofit) : FeedRepository {

    private val feedApi = retrofit.create(FeedApi::class.java)

    /**
     * The key fills the {id} path segment, and the filtering and conversion run on each emitted
     * list.
     */
    override fun loadFeed(key: String): Single<List<FeedItem>> = feedApi.getFeed(key).map { FeedItemConverter.convert(it) }

    private interface FeedApi {
        @GET("users/{id}/activity")
        fun getFeed(@Path("id") key: String): Single<List<com.galraro.data.feed.model.response.FeedItem>>
    }
}
