/*
 * Maps response feed items to the data-layer feed model and keeps only the items whose target type
 * matches a known TargetType value.
 */
package com.galraro.data.feed

import com.galraro.data.feed.model.FeedItem.Source
import com.galraro.data.feed.model.FeedItem.Target
import com.galraro.data.feed.model.response.FeedItem

internal object FeedItemConverter {

    /**
     * Matching is exact and case-sensitive, so a targetType of "Album" is kept while "album" is
     * dropped. This filter lets fromString below always find a match. Output order follows input
     * order.
     */
    fun convert(items: List<FeedItem>): List<com.galraro.data.feed.model.FeedItem> {
        // Items whose target type is not a known TargetType are dropped
        return items.filter { feedItem -> Target.TargetType.values().any { it.value == feedItem.targetType } }
            .map {
                com.galraro.data.feed.model.FeedItem(
                    source = Source(
                        id = it.sourceId,
                        type = it.sourceType,
                        displayName = it.userDisplayName,
                        image = it.userImage
                    ),
                    target = Target(
                        id = it.targetId,
                        displayName = it.targetDisplayName,
                        type = Target.TargetType.fromString(it.targetType),
                        image = it.targetImage
                    ),
                    date = it.date,
                    action = it.action,
                    message = it.message
                )
            }
    }
}
