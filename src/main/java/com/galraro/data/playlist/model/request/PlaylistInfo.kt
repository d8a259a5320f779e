package com.galraro.data.playlist.model.request

import com.google.gson.annotations.SerializedName
import com.galraro.data.util.LocalisedString

/**
 * Holds information about a playlist
 */
internal data class PlaylistInfo(
        @SerializedName("Name")
        var name: List<LocalisedString>,

        @SerializedName("Description")
        var description: List<LocalisedString>)
