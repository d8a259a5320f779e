/*
 * Adapts a Retrofit HTTP API to StreamRepository, with every method returning an RxJava Single
 * built from one private proxy created at construction. Resolving a track's stream chains two
 * requests, passing the token from the first into the body of the second; a stakkar's location
 * needs one GET. Single play events are logged with a source label derived from PlaySource,
 * offline plays go up as one batch, and samples are fetched from an absolute URL.
 */
package com.galraro.data.stream

import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.StreamRepository
import com.galraro.data.playback.PlaySource
import com.galraro.data.station.model.request.OfflinePlaybackState
import com.galraro.data.station.model.request.PlaybackState
import com.galraro.data.stream.model.MediaAsset
import com.galraro.data.stream.model.PlayToken
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

class StreamManager(retrofit: Retrofit) : StreamRepository {

    private interface StreamApi {

        /**
         * The parsed PlayToken holds the token string that streamLocation expects as its body.
         */
        @POST("plays/{deviceId}/{id}/token")
        fun playToken(
            @Path("deviceId") deviceId: Int,
            @Path("id") id: Int
        ): Single<PlayToken>

        /**
         * The token string is sent as the request body, and the string response is taken as the
         * stream location.
         */
        @POST("plays/{deviceId}/{id}/stream")
        fun streamLocation(
            @Path("deviceId") deviceId: Int,
            @Path("id") id: Int,
            @Body token: String
        ): Single<String>

        @GET("stakkars/{id}/streamlocation")
        fun stakkarStreamLocation(@Path("id") id: Int): Single<String>

        @POST("plays/{deviceId}")
        fun logPlay(
            @Path("deviceId") deviceId: Int,
            @Body state: PlaybackState
        ): Single<Any>

        @POST("plays/{deviceId}/offline")
        fun logOfflinePlay(@Path("deviceId") deviceId: Int, @Body offlinePlaybackStates: List<OfflinePlaybackState>): Single<Any>

        @GET
        fun downloadSample(
                @Url sampleUrl: String
        ): Single<Response<ResponseBody>>
    }


    private val api: StreamApi

    init {
        // The proxy is built once from the annotations above and shared by every method.
        this.api = retrofit.create(StreamApi::class.java)
    }

    // Requests a play token first, then exchanges it for the stream location
    override fun mediaAsset(deviceId: Int, id: Int): Single<MediaAsset> {
        // If the token request fails, the error ends the chain and no stream request is sent; the
        // asset keeps the requested id and has no cachePath.
        return api.playToken(deviceId, id)
            .flatMap { token -> api.streamLocation(deviceId, id, token.token).map { MediaAsset(id = id, location = it) } }
    }

    /**
     * The stakkar id doubles as the MediaAsset id.
     */
    override fun stakkarMediaAsset(stakkarId: Int): Single<MediaAsset> =
        api.stakkarStreamLocation(stakkarId).map { MediaAsset(stakkarId, it) }

    override fun logPlay(deviceId: Int, source: PlaySource, trackId: Int, action: PlaybackEvents.PlaybackAction, timeMillis: Long): Single<Any> {
        // Station is checked before playlist, so a source with both is labelled "Station"; with
        // neither it is "Queue".
        val playbackSource = when {
            source.sourceStation != null -> "Station"
            source.sourcePlaylist != null -> "Playlist"
            else -> "Queue"
        }
        // sourceId is sent whichever label was chosen.
        return api.logPlay(deviceId, PlaybackState(trackId, action.actionType, timeMillis, playbackSource, source.sourceId))
    }

    /**
     * The whole list goes up in one request, even when it is empty.
     */
    override fun logOfflinePlay(deviceId: Int, offlinePlaybackStates: List<OfflinePlaybackState>) =
        api.logOfflinePlay(deviceId, offlinePlaybackStates)

    override fun downloadSample(sampleUrl: String): Single<Response<ResponseBody>> {
        return api.downloadSample(sampleUrl)
    }
}
