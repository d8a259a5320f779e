/*
 * Converts the list of keyed result groups from the search call into one SearchResults and serves
 * as the map step in SearchManager.search. For each of five keys it takes the first group with
 * that key and maps that group's nested hits to a typed result. A missing group, or null results
 * or hits, leaves that category null rather than empty. Required fields are dereferenced with !!,
 * so a hit lacking one throws and fails the Single.
 */
package com.galraro.data.search

import com.galraro.data.artist.model.Artist
import com.galraro.data.search.model.AlbumSearchResult
import com.galraro.data.search.model.ArtistSearchResult
import com.galraro.data.search.model.ProfileSearchResult
import com.galraro.data.search.model.SearchResults
import com.galraro.data.search.model.SongSearchResult
import com.galraro.data.search.model.StationSearchResult
import com.galraro.data.search.model.response.ElasticSearchResult
import com.galraro.data.util.LocalisedString
import io.reactivex.functions.Function

// Groups the raw search response by result key and maps each group to its search result model
internal object SearchResultMapper : Function<List<ElasticSearchResult>, SearchResults> {
    /**
     * apply only delegates, which lets the object be passed straight to Single.map.
     */
    override fun apply(elasticResults: List<ElasticSearchResult>): SearchResults {
        return toSearchResults(elasticResults)
    }

    private fun toSearchResults(elasticResults: List<ElasticSearchResult>): SearchResults {

        // Only the first group keyed "station" is used, and any later group with the same key is
        // ignored. Images arrive as language-tagged values and are copied into LocalisedString.
        val stationSearchResults = elasticResults.firstOrNull { it.key == "station" }?.results?.hits?.hits?.map {
            StationSearchResult(
                    id = it.source.id,
                    name = it.source.name,
                    image = it.source.images!!.map {
                        LocalisedString(
                                language = it.language,
                                value = it.value
                        )
                    },
                    type = it.source.type,
                    wilsonScore = it.source.wilsonScore!!
            )
        }

        // Image and score come from the first meta entry, so an empty meta list makes first()
        // throw NoSuchElementException.
        val artistSearchResults = elasticResults.firstOrNull { it.key == "artist" }?.results?.hits?.hits?.map {
            ArtistSearchResult(
                    id = it.source.id,
                    name = it.source.name,
                    image = it.source.meta!!.first().image!!,
                    wilsonScore = it.source.meta!!.first().wilsonScore!!
            )
        }

        // Unlike the other categories, the profile image is passed on without a null check, and
        // isVerified must be present.
        val profileSearchResults = elasticResults.firstOrNull { it.key == "user" }?.results?.hits?.hits?.map {
            ProfileSearchResult(
                    id = it.source.id,
                    name = it.source.name,
                    image = it.source.image,
                    isVerified = it.source.isVerified!!
            )
        }

        // Each album artist becomes an Artist with an empty-string image, keeping only id and name
        // from the hit.
        val albumSearchResults = elasticResults.firstOrNull { it.key == "album" }?.results?.hits?.hits?.map {
            AlbumSearchResult(
                    id = it.source.id,
                    name = it.source.name,
                    image = it.source.meta!!.first().image!!,
                    artists = it.source.artists!!.map {
                        Artist(
                                id = it.id,
                                name = it.name,
                                image = ""
                        )
                    },
                    wilsonScore = it.source.meta!!.first().wilsonScore!!
            )
        }

        // Songs use the key "song", matching the type value SearchManager sends, and take
        // albumImage rather than image from the first meta entry.
        val songSearchResults = elasticResults.firstOrNull { it.key == "song" }?.results?.hits?.hits?.map {
            SongSearchResult(
                    id = it.source.id,
                    name = it.source.name,
                    image = it.source.meta!!.first().albumImage!!,
                    artists = it.source.artists!!.map {
                        Artist(
                                id = it.id,
                                name = it.name,
                                image = ""
                        )
                    },
                    wilsonScore = it.source.meta!!.first().wilsonScore!!
            )
        }

        // A category is null when its group was absent and an empty list when the group had zero
        // hits, so callers can tell the two cases apart.
        return SearchResults(
                stations = stationSearchResults,
                artists = artistSearchResults,
                profiles = profileSearchResults,
                albums = albumSearchResults,
                songs = songSearchResults
        )
    }
}
