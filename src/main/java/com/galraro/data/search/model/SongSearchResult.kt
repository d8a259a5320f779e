/*
 * Song search hit, ranked against other result kinds by wilsonScore.
 */
package com.galraro.data.search.model

import com.galraro.data.artist.model.Artist

data class SongSearchResult(
        val id: Int,
        val name: String,
        val image: String,
        val artists: List<Artist>,
        val wilsonScore: Float
) : SearchResult {
    /**
     * Gives an empty string when artists is empty.
     */
    fun getArtistNames(): String =
            artists.joinToString(", ") { it.name }
}
