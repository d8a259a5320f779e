/*
 * Contract for station data, bound to StationManager in ApplicationModule, with each call
 * returning an RxJava Single. Beyond lookups it carries a station's play flow: its tracks by track
 * hash, the extras around the next and previous track, the impression for an ad's URL, and the
 * user's votes. PlaybackAction is also the action type that StreamRepository.logPlay takes.
 */
package com.galraro.domain.repository

import com.galraro.data.station.model.LikedTrack
import com.galraro.data.station.model.Rating
import com.galraro.data.station.model.Stakkar
import com.galraro.data.station.model.Station
import com.galraro.data.station.model.TrackExtras
import com.galraro.data.station.model.Vote
import com.galraro.data.track.model.Track
import com.galraro.data.util.PagedResponse
import io.reactivex.Single

/** The stations: what they are and play, and the user's votes and favourites on them. */
interface PlaybackEvents {

    /** What happened to a played track, as the play log names it. */
    enum class PlaybackAction(val actionType: String) {
        PLAY("Play"),
        PAUSE("Pause"),
        SKIP("Skip"),
        COMPLETE("Complete")
    }

    fun getStation(id: Int, refresh: Boolean): Single<Station>
    /**
     * Pages by offset and count with a total, while getFavouritedStations pages by page and size.
     */
    fun getStationsByTag(tag: String, offset: Int, count: Int): Single<PagedResponse<Station>>
    /**
     * The Single's value is nullable here, as in getContainingArtist and getPresetStations, so
     * callers must handle null.
     */
    fun addStationBySeed(seedId: Int): Single<Station?>
    fun getContainingArtist(artistId: Int): Single<List<Station>?>
    fun getSimilarStations(id: Int): Single<List<Station>>
    fun getTrendingStations(): Single<List<Station>>
    fun getLastPlayedStations(): Single<List<Station>>
    fun getFavouritedStations(page: Int, pageSize: Int): Single<List<Station>>
    fun getPresetStations(offset: Int, count: Int): Single<List<Station>?>
    fun getSyncTracks(id: Int): Single<List<Track>>
    fun getStakkar(id: Int): Single<Stakkar?>
    fun getStationTracks(id: Int, trackHash: String): Single<List<Track>>
    /**
     * Either neighbouring track id may be null.
     */
    fun getTrackExtras(deviceId: Int, stationId: Int, nextTrackId: Int?, previousTrackId: Int?): Single<TrackExtras>
    fun sendAdImpression(impressionUrl: String): Single<Any>
    fun getUserVotes(stationId: Int, userId: Int): Single<List<LikedTrack>>
    fun deleteVote(stationId: Int, trackId: Int): Single<Vote>
    /**
     * Both voteTrack and deleteVote yield a Vote, the type that Track.vote holds.
     */
    fun voteTrack(stationId: Int, trackId: Int, rating: Rating): Single<Vote>
    fun isStationFavourited(id: Int): Single<Boolean>
    fun unfavouriteStation(id: Int): Single<Any>
    fun favouriteStation(id: Int): Single<Any>
}
