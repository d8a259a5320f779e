/*
 * A device entry read by Gson; lastSeen stays the raw JSON text, and nothing here parses it into a
 * date.
 */
package com.galraro.data.user.model

import com.google.gson.annotations.SerializedName

data class AssociatedDevice(

    @SerializedName("DeviceId")
    var id: Int,

    @SerializedName("UniqueId")
    var uniqueId: String,

    @SerializedName("DisplayName")
    var displayName: String,

    @SerializedName("LastSeen")
    var lastSeen: String
)
