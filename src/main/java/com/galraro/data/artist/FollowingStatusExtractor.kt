/*
 * Reads the following flag from an artist context response and emits it as a plain Boolean.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.response.ArtistContext
import io.reactivex.functions.Function

internal object FollowingStatusExtractor : Function<ArtistContext, Boolean> {
    override fun apply(it: ArtistContext): Boolean = it.isFollowing
}
