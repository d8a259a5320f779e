/*
 * Stores artists and stations in the default Realm and reads them back by their id field, each
 * operation wrapped in a Single so it runs only when subscribed. init must run before any of them,
 * since Realm.getDefaultInstance needs Realm.init first.
 */
package com.galraro.data.realm

import android.content.Context
import com.galraro.data.artist.model.Artist
import com.galraro.data.station.model.Station
import com.galraro.domain.repository.RealmRepository
import io.reactivex.Single
import io.realm.Realm

/** Keeps artists and stations in Realm by id and gives them back; one not kept is an error. */
class RealmManager : RealmRepository {

    override fun init(context: Context) {
        Realm.init(context)
    }

    override fun getArtist(id: Int): Single<Artist> = find(Artist::class.java, id)
    override fun saveArtist(artist: Artist): Single<*> = save(listOf(artist))
    override fun saveArtists(artists: List<Artist>): Single<*> = save(artists)
    override fun getStation(id: Int): Single<Station> = find(Station::class.java, id)
    override fun saveStation(station: Station): Single<*> = save(listOf(station))
    override fun saveStations(stations: List<Station>): Single<*> = save(stations)

    private fun <T> find(type: Class<T>, id: Int): Single<T> = Single.fromCallable {
        Realm.getDefaultInstance().use { it.where(type).equalTo("id", id).findFirst() }
                ?: throw NoSuchElementException("no ${type.simpleName} $id kept")
    }

    private fun save(objects: List<Any>): Single<List<Any>> = Single.fromCallable {
        // insertOrUpdate in one transaction replaces rows whose primary key matches, so saving an
        // id again overwrites instead of failing; the Single then emits the same list it was
        // given.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(objects) } }
        objects
    }
}
