/*
 * Implements the artist repository over two Retrofit services: one for the user's collection and
 * station actions, and one for artist metadata. Artist lists fetched from the network are written
 * to the local Realm repository before they are returned. Constant mappers then replace the save's
 * result with the fetched data. Similar artists, album lists, appears-on lists and popular songs
 * are also kept in in-memory maps for the manager's lifetime, so repeated calls skip the network.
 * The cache check runs when a method is called, not when its Single is subscribed.
 */
package com.galraro.data.artist

import com.galraro.data.album.model.Album
import com.galraro.data.artist.model.Artist
import com.galraro.data.artist.model.response.ArtistContext
import com.galraro.data.artist.model.response.ArtistProfile
import com.galraro.data.track.model.PrimaryTrack
import com.galraro.data.track.model.Track
import com.galraro.data.util.PagedResponse
import com.galraro.domain.repository.ArtistRepository
import com.galraro.domain.repository.RealmRepository
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

class ArtistManager(
    servicesRetrofit: Retrofit,
    metadataRetrofit: Retrofit,
    val realmRepository: RealmRepository
) : ArtistRepository {

    /* API */

    private val artistServicesApi = servicesRetrofit.create(ArtistServicesApi::class.java)
    private val artistMetadataApi = metadataRetrofit.create(ArtistMetadataApi::class.java)

    /* Cache */

    private val similarArtists = HashMap<Int, List<Artist>>()
    /**
     * Keyed by artist id and sort type, so each sort order of an artist's albums is cached
     * separately; no code here ever removes an entry.
     */
    private val artistAlbums = HashMap<Pair<Int, String>, List<Album>>()
    private val artistAppearsOn = HashMap<Pair<Int, String>, List<Album>>()
    private val popularSongs = HashMap<Int, List<Track>>()

    // A forced refresh, or a failed local lookup, loads the artist from the network and stores it.
    override fun getArtist(artistId: Int, refresh: Boolean): Single<Artist> =
        Single.just(refresh)
            .flatMap { if (it) error("Refresh Required") else realmRepository.getArtist(artistId) }
            .onErrorResumeNext {
                // This runs on a forced refresh, because error() throws inside flatMap and Rx
                // turns that into an error signal. It also runs on any failure of the local
                // lookup. The value emitted by the save is ignored and replaced by the artist
                // mapped from the profile.
                artistMetadataApi
                    .artist(artistId)
                    .map(ArtistProfileMapper)
                    .flatMap { artist ->
                        realmRepository.saveArtist(artist)
                            .map(ConstantArtistMapper(artist))
                    }
            }

    /**
     * Saves every artist on the page locally, then emits the same page object, with its paging
     * fields, that the network returned.
     */
    override fun searchArtistsByTag(tag: String, offset: Int, count: Int): Single<PagedResponse<Artist>> =
        artistMetadataApi.byTag(tag, offset, count).flatMap { artists ->
            realmRepository.saveArtists(artists.results).map(ConstantArtistPageMapper(artists))
        }

    override fun getTrendingArtists(): Single<List<Artist>> =
        artistMetadataApi.trendingArtists().flatMap { artists ->
            realmRepository.saveArtists(artists).map(TrendingArtistsMapper(artists))
        }

    override fun getStationTrendingArtists(id: Int): Single<List<Artist>> =
        artistMetadataApi.stationTrendingArtists(id).flatMap { artists ->
            realmRepository.saveArtists(artists).map(StationTrendingArtistsMapper(artists))
        }

    /**
     * On a hit the stored list is served directly. On a miss the map entry is written as soon as
     * the network list arrives, before the local save runs.
     */
    override fun getSimilarArtists(artistId: Int): Single<List<Artist>> =
        if (similarArtists.containsKey(artistId)) {
            Single.just(similarArtists[artistId])
        } else {
            artistMetadataApi.similarArtists(artistId).flatMap { artists ->
                similarArtists[artistId] = artists
                realmRepository.saveArtists(artists).map(SimilarArtistsMapper(artists))
            }
        }

    override fun getArtistAlbums(artistId: Int, sortType: String): Single<List<Album>> =
        if (artistAlbums.containsKey(Pair(artistId, sortType))) {
            Single.just(artistAlbums[Pair(artistId, sortType)])
        } else {
            // The map is filled only through doOnSuccess, so a failed request stores nothing and
            // the next call tries the network again.
            artistMetadataApi.getAlbums(artistId, sortType)
                .map(AlbumListExtractor)
                .doOnSuccess { artistAlbums[Pair(artistId, sortType)] = it }
        }

    override fun getArtistAppearsOn(artistId: Int, sortType: String): Single<List<Album>> =
        if (artistAppearsOn.containsKey(Pair(artistId, sortType))) {
            Single.just(artistAppearsOn[Pair(artistId, sortType)])
        } else {
            artistMetadataApi.getAppearsOn(artistId, sortType)
                .map(AppearsOnAlbumExtractor)
                .doOnSuccess { artistAppearsOn[Pair(artistId, sortType)] = it }
        }

    override fun getPopularSongs(artistId: Int): Single<List<Track>> =
        if (popularSongs.containsKey(artistId)) {
            Single.just(popularSongs[artistId])
        } else {
            // TrackListExtractor unwraps each PrimaryTrack to its Track, so the cache holds plain
            // tracks.
            artistMetadataApi.getPopularSongs(artistId)
                .map(TrackListExtractor)
                .doOnSuccess { popularSongs[artistId] = it }
        }

    /**
     * Turns page and pageSize into the service's offset: with pageSize 20, page 0 asks for offset
     * 1 and page 2 asks for offset 41 (2 * 20 + 1).
     */
    override fun getFollowedArtists(page: Int, pageSize: Int): Single<List<Artist>> =
        artistServicesApi.followedArtists(page * pageSize + 1, pageSize)
            .map(ArtistListExtractor)
            .flatMap { artists ->
                realmRepository.saveArtists(artists).map(FollowedArtistsMapper(artists))
            }

    /**
     * Fetches the user's context for the artist and reduces it to its following flag.
     */
    override fun isFollowingArtist(artistId: Int): Single<Boolean> =
        artistServicesApi
            .userContext(artistId)
            .map(FollowingStatusExtractor)

    /**
     * Follow, unfollow and vote clearing pass the service's response straight through, with no
     * local save and no cache update.
     */
    override fun unfollowArtist(artistId: Int): Single<Any> =
        artistServicesApi.unfollowArtist(artistId)

    override fun followArtist(artistId: Int): Single<Any> =
        artistServicesApi.followArtist(artistId)

    override fun clearArtistVotes(artistId: Int, voteType: String): Single<Any> =
        artistServicesApi.clearArtistVotes(artistId, voteType)

    /* Service Interfaces */

    private interface ArtistServicesApi {

        // Following and unfollowing share one path and differ only in HTTP method: PUT adds the
        // artist, DELETE removes it.
        @PUT("collection/followedartists/{id}")
        fun followArtist(@Path("id") id: Int): Single<Any>

        @DELETE("collection/followedartists/{id}")
        fun unfollowArtist(@Path("id") id: Int): Single<Any>

        @GET ("collection/followedartists")
        fun followedArtists(@Query("offset") offset: Int, @Query("count") count: Int): Single<PagedResponse<Artist>>

        @GET ("artists/{id}/context")
        fun userContext(@Path("id") id: Int): Single<ArtistContext>

        @POST("stations/clearartistvotes")
        fun clearArtistVotes(
            @Query("artistId") artistId: Int,
            @Query("voteType") voteType: String
        ): Single<Any>
    }

    /**
     * Catalog endpoints on the metadata Retrofit. List endpoints return either a bare list or a
     * PagedResponse, which the extractors unwrap.
     */
    private interface ArtistMetadataApi {

        @GET ("artists/{id}")
        fun artist(@Path("id") id: Int): Single<ArtistProfile>

        @GET ("artists/{id}/similar")
        fun similarArtists(@Path("id") id: Int): Single<List<Artist>>

        @GET ("stations/trendingArtists")
        fun trendingArtists(): Single<List<Artist>>

        @GET ("stations/stationtrendingartists")
        fun stationTrendingArtists(@Query("id") stationId: Int): Single<List<Artist>>

        @GET ("tags/artists")
        fun byTag(@Query("tag") tag: String, @Query("offset") offset: Int, @Query("count") count: Int): Single<PagedResponse<Artist>>

        @GET ("artists/{id}/albums")
        fun getAlbums(@Path("id") id: Int, @Query("sortType") sortType: String): Single<PagedResponse<Album>>

        @GET ("artists/{id}/appearson")
        fun getAppearsOn(@Path("id") id: Int, @Query("sortType") sortType: String): Single<PagedResponse<Album>>

        /**
         * The sort order is fixed in the path's query string, so this call takes no sortType
         * parameter.
         */
        @GET ("artists/{id}/songs?sortType=popularity")
        fun getPopularSongs(@Path("id") id: Int): Single<PagedResponse<PrimaryTrack>>
    }

}
