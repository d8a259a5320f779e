/*
 * Artist search hit, ranked against other result kinds by wilsonScore.
 */
package com.galraro.data.search.model

data class ArtistSearchResult(
        val id: Int,
        val name: String,
        val image: String,
        val wilsonScore: Float
) : SearchResult
