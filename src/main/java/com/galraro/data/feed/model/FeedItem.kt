/*
 * Data-layer model of a feed entry: who acted (the source), what it acted on (the target), when,
 * the action, and an optional message.
 */
package com.galraro.data.feed.model

import java.util.Date

data class FeedItem(var source: Source, var target: Target, var date: Date, var action: String, var message: String?) {
    data class Source(var id: String, var type: String, var displayName: String, var image: String?)

    data class Target(var id: String, var displayName: String, var type: TargetType, var image: String?) {
        enum class TargetType(val value: String) {
            PROFILE("Profile"),
            ARTIST("Artist"),
            STATION("Station"),
            ALBUM("Album"),
            PLAYLIST("Playlist"),
            STAKKAR("Stakkar");

            companion object {
                /**
                 * Requires an exact, case-sensitive match with a value and throws
                 * NoSuchElementException otherwise. FeedItemConverter checks the value before
                 * calling this.
                 */
                fun fromString(input: String) = values().first { it.value == input }
            }
        }
    }
}
