/*
 * Groups each kind of search hit in its own nullable list and picks the single highest-scored hit
 * across those kinds.
 */
package com.galraro.data.search.model

data class SearchResults(
        val stations: List<StationSearchResult>?,
        val artists: List<ArtistSearchResult>?,
        val profiles: List<ProfileSearchResult>?,
        val albums: List<AlbumSearchResult>?,
        val songs: List<SongSearchResult>?
) {
    /**
     * Find the result with the highest wilsonScore among the station, artist, album and song results.
     */
    fun findTopResult(): SearchResult? {
        var topResult: SearchResult? = null
        // Starting at -1 lets a score of exactly 0 win, while scores of -1 or lower, and NaN,
        // never win.
        var topResultScore: Float = -1f

        // The strict greater-than keeps the earlier hit on ties, so a station beats an artist,
        // album or song with an equal score.
        stations?.forEach {
            if(it.wilsonScore > topResultScore) {
                topResult = it
                topResultScore = it.wilsonScore
            }
        }
        artists?.forEach {
            if(it.wilsonScore > topResultScore) {
                topResult = it
                topResultScore = it.wilsonScore
            }
        }
        albums?.forEach {
            if(it.wilsonScore > topResultScore) {
                topResult = it
                topResultScore = it.wilsonScore
            }
        }
        songs?.forEach {
            if(it.wilsonScore > topResultScore) {
                topResult = it
                topResultScore = it.wilsonScore
            }
        }
        // Null when every list is null or empty, or when no score exceeds -1.
        return topResult
    }

}
