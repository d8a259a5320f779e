/*
 * Contract for streaming, bound to StreamManager on the services Retrofit. It covers media assets
 * by id and by stakkar id, play logging both singly and as an offline batch, and sample downloads.
 */
package com.galraro.domain.repository

import com.galraro.data.playback.PlaySource
import com.galraro.data.station.model.request.OfflinePlaybackState
import com.galraro.data.stream.model.MediaAsset
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

interface StreamRepository {
    fun mediaAsset(deviceId: Int, id: Int): Single<MediaAsset>
    fun stakkarMediaAsset(stakkarId: Int): Single<MediaAsset>
    fun logPlay(deviceId: Int, source: PlaySource, trackId: Int, action: PlaybackEvents.PlaybackAction, timeMillis: Long): Single<Any>
    fun logOfflinePlay(deviceId: Int, offlinePlaybackStates: List<OfflinePlaybackState>): Single<Any>
    /**
     * Returns Retrofit's raw Response, so the caller checks the status and body itself.
     */
    fun downloadSample(sampleUrl: String): Single<Response<ResponseBody>>
}
