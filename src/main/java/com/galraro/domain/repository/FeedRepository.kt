/*
 * Contract for loading a feed's items by key as one list.
 */
package com.galraro.domain.repository

import com.galraro.data.feed.model.FeedItem
import io.reactivex.Single

interface FeedRepository {
    fun loadFeed(key: String): Single<List<FeedItem>>
}
