package com.galraro.domain.repository

import android.content.Context
import com.galraro.data.artist.model.Artist
import com.galraro.data.station.model.Station
import io.reactivex.Single

/** The app's local object store: the artists and stations it has seen. */
interface RealmRepository {
    /**
     * init is the only call that takes the Context the store needs. The reads and saves take none.
     */
    fun init(context: Context)
    fun getArtist(id: Int): Single<Artist>
    fun saveArtist(artist: Artist): Single<*>
    fun saveArtists(artists: List<Artist>): Single<*>
    fun getStation(id: Int): Single<Station>
    fun saveStation(station: Station): Single<*>
    fun saveStations(stations: List<Station>): Single<*>
}
