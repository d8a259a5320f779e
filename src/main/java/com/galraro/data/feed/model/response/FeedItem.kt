/*
 * Holds one feed entry as Gson reads it from JSON. Each property is filled from the capitalized
 * key named in its SerializedName annotation, covering the source, the action, its date and the
 * target it concerns.
 */
package com.galraro.data.feed.model.response

import com.google.gson.annotations.SerializedName

import java.util.Date

data class FeedItem(
    @SerializedName("SourceId")
    var sourceId: String,

    @SerializedName("SourceType")
    var sourceType: String,

    @SerializedName("Image")
    var userImage: String,

    @SerializedName("DisplayName")
    var userDisplayName: String,

    @SerializedName("Date")
    var date: Date,

    @SerializedName("Action")
    var action: String,

    @SerializedName("TargetType")
    var targetType: String,

    @SerializedName("TargetId")
    var targetId: String,

    @SerializedName("TargetDisplayName")
    var targetDisplayName: String,

    @SerializedName("TargetImage")
    var targetImage: String?,

    @SerializedName("Message")
    var message: String?
)
