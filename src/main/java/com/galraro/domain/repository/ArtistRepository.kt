/*
 * Contract for artist data, with every call returning an RxJava Single. Follow, unfollow and
 * clearArtistVotes return Single<Any>, so callers learn only success or failure.
 */
package com.galraro.domain.repository

import com.galraro.data.album.model.Album
import com.galraro.data.artist.model.Artist
import com.galraro.data.track.model.Track
import com.galraro.data.util.PagedResponse
import io.reactivex.Single

interface ArtistRepository {
    fun getArtist(artistId: Int, refresh: Boolean): Single<Artist>
    /**
     * Pages by offset and count, and reports a total through PagedResponse.
     */
    fun searchArtistsByTag(tag: String, offset: Int, count: Int): Single<PagedResponse<Artist>>
    fun getTrendingArtists(): Single<List<Artist>>
    fun getStationTrendingArtists(id: Int): Single<List<Artist>>
    fun getSimilarArtists(artistId: Int): Single<List<Artist>>
    fun getArtistAlbums(artistId: Int, sortType: String): Single<List<Album>>
    fun getArtistAppearsOn(artistId: Int, sortType: String): Single<List<Album>>
    fun getPopularSongs(artistId: Int): Single<List<Track>>
    /**
     * Pages by page number and page size, not by offset like searchArtistsByTag.
     */
    fun getFollowedArtists(page: Int, pageSize: Int): Single<List<Artist>>
    fun isFollowingArtist(artistId: Int): Single<Boolean>
    fun unfollowArtist(artistId: Int): Single<Any>
    fun followArtist(artistId: Int): Single<Any>
    fun clearArtistVotes(artistId: Int, voteType: String): Single<Any>
}
