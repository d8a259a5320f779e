/*
 * Serves track and album data from two Retrofit instances: track lookups, batches and lyrics go to
 * the metadata one, while favourites and per-user context go to the services one. Favourite checks
 * fetch a whole context and keep only its flag. Favourite lists turn a page number into an offset
 * and unwrap the results from the paged response. Add and remove calls return the untyped
 * response, so callers learn only success or error.
 */
package com.galraro.data.track

import com.galraro.domain.repository.TrackRepository
import com.galraro.data.album.model.Release
import com.galraro.data.album.model.response.AlbumContext
import com.galraro.data.track.model.Track
import com.galraro.data.track.model.response.RawLyricString
import com.galraro.data.track.model.response.TrackContext
import com.galraro.data.util.PagedResponse
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

class TrackManager(servicesRetrofit: Retrofit, metadataRetrofit: Retrofit) : TrackRepository {

    private interface TrackMetadataApi {

        /**
         * All ids go in the POST body, so one request returns a list for the whole batch.
         */
        @POST("tracks/get")
        fun getMultiple(@Body trackIds: List<Int>): Single<List<Track>>

        @GET("tracks/{id}")
        fun get(@Path("id") id: Int): Single<Track>

        @GET("songs/{id}/lyrics")
        fun getLyrics(@Path("id") id: Int): Single<RawLyricString>

    }

    private interface TrackServiceApi {

        @GET("tracks/{id}/context")
        fun userContext(@Path("id") trackId: Int): Single<TrackContext>

        /**
         * Removal and addition share one path and differ only by DELETE versus PUT.
         */
        @DELETE("collection/tracks/{id}")
        fun unfavourite(@Path("id") trackId: Int): Single<Any>

        @PUT("collection/tracks/{id}")
        fun favourite(@Path("id") trackId: Int): Single<Any>

        @GET("collection/tracks")
        fun favourited(
            @Query("offset") offset: Int,
            @Query("count") count: Int
        ): Single<PagedResponse<Track>>

        @GET("collection/albums")
        fun favouriteAlbums(@Query("offset") offset: Int, @Query("count") count: Int): Single<PagedResponse<Release>>

        @GET("albums/{id}/context")
        fun albumContext(@Path("id") albumId: Int): Single<AlbumContext>

        @PUT("collection/albums/{id}")
        fun favouriteAlbum(@Path("id") albumId: Int): Single<Any>

        @DELETE("collection/albums/{id}")
        fun unfavouriteAlbum(@Path("id") albumId: Int): Single<Any>
    }

    /**
     * Each interface is bound to its own Retrofit, so its relative paths resolve against that
     * instance's base URL; swapping the constructor arguments would send requests to the wrong
     * service.
     */
    private val metadataApi = metadataRetrofit.create(TrackMetadataApi::class.java)
    private val serviceApi = servicesRetrofit.create(TrackServiceApi::class.java)

    override fun getTrack(id: Int): Single<Track> {
        return metadataApi.get(id)
    }

    override fun getTracks(ids: List<Int>): Single<List<Track>> {
        return metadataApi.getMultiple(ids)
    }

    /**
     * The whole context is fetched just to read isFavourited.
     */
    override fun isFavourited(trackId: Int): Single<Boolean> =
        serviceApi.userContext(trackId).map { it.isFavourited }

    override fun unfavourite(trackId: Int) = serviceApi.unfavourite(trackId)

    override fun favourite(trackId: Int) = serviceApi.favourite(trackId)

    /**
     * Pages start at 0 and offsets at 1: with pageSize 20, page 0 requests offset 1 and page 2
     * requests offset 41. Everything in the PagedResponse except results is dropped.
     */
    override fun getFavourites(page: Int, pageSize: Int): Single<List<Track>> =
        serviceApi.favourited(page * pageSize + 1, pageSize).map { it.results }

    /**
     * Uses the same offset formula as getFavourites.
     */
    override fun getFavouriteAlbums(page: Int, pageSize: Int): Single<List<Release>> =
        serviceApi.favouriteAlbums(page * pageSize + 1, pageSize).map { it.results }

    override fun isAlbumFavourited(albumId: Int): Single<Boolean> = serviceApi.albumContext(albumId).map { it.isFavourited }

    override fun favouriteAlbum(albumId: Int) = serviceApi.favouriteAlbum(albumId)

    override fun unfavouriteAlbum(albumId: Int) = serviceApi.unfavouriteAlbum(albumId)

    override fun getLyrics(id: Int): Single<RawLyricString> {
        return metadataApi.getLyrics(id)
    }
}
