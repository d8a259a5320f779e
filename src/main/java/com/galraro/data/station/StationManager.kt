/*
 * Implements the station operations of PlaybackEvents on top of two Retrofit APIs: one built from
 * the services Retrofit for user-specific calls, and one from the metadata Retrofit for catalogue
 * data. Every network fetch that returns stations first writes them into realmRepository and only
 * then emits them, so the caller gets the network result after the local save finishes. getStation
 * is the one read that tries the local store first. Track and vote calls reshape the response
 * objects before emitting them. Favourite and ad-impression calls pass straight through to the
 * API.
 */
package com.galraro.data.station

import android.content.Context
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.RealmRepository
import com.galraro.data.station.model.LikedTrack
import com.galraro.data.station.model.Rating
import com.galraro.data.station.model.Stakkar
import com.galraro.data.station.model.Station
import com.galraro.data.station.model.StationTrack
import com.galraro.data.station.model.StationVote
import com.galraro.data.station.model.TrackExtras
import com.galraro.data.station.model.Vote
import com.galraro.data.station.model.VoteCategory
import com.galraro.data.station.model.response.StationContext
import com.galraro.data.track.model.Track
import com.galraro.data.util.PagedResponse
import io.reactivex.Single
import java.util.Date
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

class StationManager(
        private val context: Context,
        servicesRetrofit: Retrofit,
        metadataRetrofit: Retrofit,
        val realmRepository: RealmRepository) : PlaybackEvents {

    // region Initialisation

    private val serviceApi: StationServiceApi = servicesRetrofit.create(StationServiceApi::class.java)
    /**
     * The two interfaces are bound to different Retrofit instances, so their relative paths
     * resolve against different base URLs even where the paths look alike, such as
     * "stations/{id}".
     */
    private val metadataApi: StationMetadataApi = metadataRetrofit.create(StationMetadataApi::class.java)

    // endregion

    // region Stations

    override fun getStation(id: Int, refresh: Boolean): Single<Station> {
        // Wrapping refresh in a Single lets a forced refresh be expressed as an error: throwing
        // inside flatMap turns refresh == true into a failure that onErrorResumeNext routes to the
        // network.
        return Single.just(refresh)
                .flatMap { refresh ->
                    if (refresh) {
                        throw IllegalStateException("Refresh Required")
                    }
                    realmRepository.getStation(id)
                }.onErrorResumeNext {
                    metadataApi.station(id)
                            .flatMap { station -> realmRepository.saveStation(station).map { station } }
                }
    }

    override fun getStationsByTag(tag: String, offset: Int, count: Int): Single<PagedResponse<Station>> {
        // The whole PagedResponse is emitted with its paging data intact, but only its results
        // list is saved locally.
        return metadataApi.byTag(tag, offset, count)
                .flatMap { stations -> realmRepository.saveStations(stations.results).map { stations } }
    }

    override fun addStationBySeed(seedId: Int): Single<Station?> {
        // The seed type is fixed to "Artist", so seedId is always sent as an artist id.
        return serviceApi.addBySeed(seedId, "Artist")
                .flatMap { station -> realmRepository.saveStation(station).map { station } }
    }

    override fun getContainingArtist(artistId: Int): Single<List<Station>?> {
        return metadataApi.containingArtist(artistId)
                .flatMap { stations -> realmRepository.saveStations(stations).map { stations } }
    }

    override fun getSimilarStations(id: Int): Single<List<Station>> {
        return metadataApi.similarStations(id)
                .flatMap { stations -> realmRepository.saveStations(stations).map { stations } }
    }

    override fun getTrendingStations(): Single<List<Station>> {
        return metadataApi.trendingStations()
                .flatMap { stations -> realmRepository.saveStations(stations).map { stations } }
    }

    override fun getLastPlayedStations(): Single<List<Station>> {
        return serviceApi.lastPlayed()
                .flatMap { stations -> realmRepository.saveStations(stations).map { stations } }
    }

    override fun getFavouritedStations(page: Int, pageSize: Int): Single<List<Station>> {
        // This converts a zero-based page into a one-based offset. For example, page 0 with
        // pageSize 20 gives offset 1, and page 2 gives offset 41.
        val offset = (page * pageSize) + 1
        return serviceApi.favouritedStations(offset, pageSize)
                .map { it.results }
                .flatMap { stations -> realmRepository.saveStations(stations).map { stations } }
    }

    override fun getPresetStations(offset: Int, count: Int): Single<List<Station>?> {
        // Only the results list is kept, so the paging data from the response does not reach the
        // caller.
        return metadataApi.presetStations(offset, count)
                .map { it.results }
                .flatMap { stations -> realmRepository.saveStations(stations).map { stations } }
    }

    override fun getSyncTracks(id: Int): Single<List<Track>> {
        return serviceApi.stationSyncTracks(id)
                .map {
                    // Each StationTrack's vote, when present, is copied onto its track object,
                    // which mutates that track. Tracks with a null vote keep whatever vote value
                    // they already had.
                    it.map {
                        it.vote?.let { vote ->
                            it.track.vote = vote
                        }
                        it.track
                    }
                }
    }

    override fun getStakkar(id: Int): Single<Stakkar?> {
        return serviceApi.stakkar(id).map {
            Stakkar(
                    it.id,
                    it.publisher.profile.image,
                    it.publisher.profile.name,
                    it.type,
                    it.links,
                    it.bannerUrl,
                    it.bannerImage,
                    it.hideDialog)
        }
    }

    override fun getStationTracks(id: Int, trackHash: String): Single<List<Track>> {
        // The request always asks for 5 tracks. trackHash is passed through unchanged to the
        // server.
        return serviceApi.stationTracks(id, 5, trackHash)
                .map {
                    it.map {
                        it.vote?.let { vote ->
                            it.track.vote = vote
                        }
                        it.track
                    }
                }
    }

    override fun getTrackExtras(deviceId: Int, stationId: Int, nextTrackId: Int?, previousTrackId: Int?): Single<TrackExtras> {
        return serviceApi.stationTrackExtras(stationId, deviceId, nextTrackId, previousTrackId).map {
            // Each campaign ad wrapper is flattened to its ad field, and stakkars are passed
            // through as received.
            TrackExtras(it.stakkars, it.campaignAds.map { it.ad })
        }
    }

    override fun sendAdImpression(impressionUrl: String): Single<Any> {
        // adImpression is declared with @Url. An absolute impression URL is therefore requested as
        // is, while a relative one resolves against the metadata base URL.
        return metadataApi.adImpression(impressionUrl)
    }

    override fun getUserVotes(stationId: Int, userId: Int): Single<List<LikedTrack>> {
        return serviceApi.stationUserVotes(stationId, userId, VoteCategory.TRACK.type)
    }

    override fun deleteVote(stationId: Int, trackId: Int): Single<Vote> {
        // Deleting a vote uses the same endpoint as voting, sending the action "Delete" with the
        // current time.
        val vote = Vote(trackId, "Delete", VoteCategory.TRACK.type, Date())
        return serviceApi.stationVote(stationId, listOf(vote))
                .map { it.first().vote }
    }

    override fun voteTrack(stationId: Int, trackId: Int, rating: Rating): Single<Vote> {
        // Every rating other than Rating.LIKED, including any neutral value the enum may hold, is
        // sent as "Dislike".
        val vote = Vote(trackId, if (rating == Rating.LIKED) "Like" else "Dislike", VoteCategory.TRACK.type, Date())
        return serviceApi.stationVote(stationId, listOf(vote))
                .map { it.first().vote }
    }

    // endregion

    // region Favourites

    override fun isStationFavourited(id: Int): Single<Boolean> {
        // The favourite flag comes from the per-station context endpoint rather than the
        // collection listing.
        return serviceApi.userContext(id).map { it.isFavourited }
    }

    override fun unfavouriteStation(id: Int): Single<Any> {
        return serviceApi.unfavouriteStation(id)
    }

    override fun favouriteStation(id: Int): Single<Any> {
        return serviceApi.favouriteStation(id)
    }

    // endregion

    // region Internal Types

    private interface StationMetadataApi {
        /**
         * These paths are resolved against the metadata Retrofit's base URL.
         */
        @GET("stations/{id}")
        fun station(@Path("id") id: Int): Single<Station>

        @GET("stations")
        fun presetStations(
                @Query("offset") offset: Int,
                @Query("count") count: Int): Single<PagedResponse<Station>>

        @GET("artists/{id}/stations")
        fun containingArtist(
                @Path("id") id: Int): Single<List<Station>>

        @GET("stations/{id}/similar")
        fun similarStations(
                @Path("id") id: Int): Single<List<Station>>

        @GET("tags/stations")
        fun byTag(
                @Query("tag") tag: String,
                @Query("offset") offset: Int,
                @Query("count") count: Int): Single<PagedResponse<Station>>

        @GET("stations/trending")
        fun trendingStations(): Single<List<Station>>


        @GET
        fun adImpression(
                @Url url: String
        ): Single<Any>
    }

    private interface StationServiceApi {
        /**
         * These paths are resolved against the services Retrofit's base URL.
         */
        @GET("stakkars/{id}")
        fun stakkar(
                @Path("id") id: Int
        ): Single<com.galraro.data.station.model.response.Stakkar>

        @GET("stations/{id}/trackextras")
        fun stationTrackExtras(
                @Path("id") id: Int,
                @Query("deviceId") deviceId: Int,
                @Query("nextTrackId") nextTrackId: Int?,
                @Query("previousTrackId") previousTrackId: Int?
        ): Single<com.galraro.data.station.model.response.TrackExtras>

        /**
         * This is a POST whose only inputs are the path and query parameters; no request body is
         * sent.
         */
        @POST("stations/{id}/gettracks")
        fun stationTracks(
                @Path("id") id: Int,
                @Query("count") count: Int,
                @Query("trackHash") trackHash: String
        ): Single<List<StationTrack>>

        @POST("stations/{id}/getsynctracks")
        fun stationSyncTracks(
                @Path("id") id: Int
        ): Single<List<StationTrack>>

        @GET("collection/stations")
        fun favouritedStations(
                @Query("offset") offset: Int,
                @Query("count") count: Int): Single<PagedResponse<Station>>

        @PUT("collection/stations/{id}")
        fun favouriteStation(@Path("id") id: Int): Single<Any>

        @DELETE("collection/stations/{id}")
        fun unfavouriteStation(@Path("id") id: Int): Single<Any>

        @GET("stations/getmylastplayed")
        fun lastPlayed(): Single<List<Station>>

        @GET("stations/{id}/context")
        fun userContext(@Path("id") id: Int): Single<StationContext>

        @POST("stations/addbyseed")
        fun addBySeed(
                @Query("id") id: Int,
                @Query("type") type: String): Single<Station>

        /**
         * The vote list is serialized as the request body by the Retrofit converter, and the
         * server replies with one StationVote per entry.
         */
        @PUT("stations/{id}/vote")
        fun stationVote(
                @Path("id") id: Int,
                @Body votes: List<Vote>): Single<List<StationVote>>

        @GET("stations/{id}/tracks")
        fun stationUserVotes(
                @Path("id") id: Int,
                @Query("userId") userId: Int,
                @Query("voteType") voteType: String): Single<List<LikedTrack>>
    }

    // endregion

    companion object
}
