/*
 * Builds an Artist from a profile response, using the identity's id and name plus the profile
 * image. apply delegates to toArtist, so the conversion can be called either way.
 */
package com.galraro.data.artist

import com.galraro.data.artist.model.Artist
import com.galraro.data.artist.model.response.ArtistProfile
import io.reactivex.functions.Function

internal object ArtistProfileMapper : Function<ArtistProfile, Artist> {
    override fun apply(it: ArtistProfile): Artist = toArtist(it)

    fun toArtist(profile: ArtistProfile): Artist =
        Artist(
            profile.identity.id,
            profile.identity.name,
            profile.image
        )
}
