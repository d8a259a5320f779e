/*
 * Whether the user follows an artist, from the IsFollowing key.
 */
package com.galraro.data.artist.model.response

import com.google.gson.annotations.SerializedName

data class ArtistContext(@SerializedName("IsFollowing") val isFollowing: Boolean)
