/*
 * Runs the landing screen's search and opens the station, artist or profile a result names once it
 * has been fetched. bind must set both views before any other call. The running search's
 * Disposable is held in searching, so a newer search, or clear, disposes the previous one and its
 * results never reach the view. Album, song and main profile open straight away, with only the id
 * passed on.
 */
package com.galraro.presentation.main.presenter

import com.galraro.data.artist.model.Artist
import com.galraro.data.profile.model.Profile
import com.galraro.data.search.model.SearchResult
import com.galraro.data.search.model.SearchResults
import com.galraro.data.station.model.Station
import com.galraro.domain.repository.ArtistRepository
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.ProfileRepository
import com.galraro.domain.repository.SearchRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/** The landing screen: search over every kind of item, and opening what a result names. */
class MainPresenter @Inject constructor(
        private val search: SearchRepository,
        private val stations: PlaybackEvents,
        private val artists: ArtistRepository,
        private val profiles: ProfileRepository) : BasePresenter() {

    /**
     * Shows the loading dialog, an error for each kind of item, and the screens that get opened.
     */
    interface MainView {
        fun showStationError()
        fun showArtistError()
        fun showProfileError()
        fun showFeedError()
        fun showLoading()
        fun hideEmptyIcon()
        fun openMainProfile()
        fun openStation(station: Station)
        fun openArtist(artist: Artist)
        fun openProfile(profile: Profile)
        fun openAlbum(albumId: Int)
        fun openSong(songId: Int)
    }

    interface SearchView2 {
        fun showSearchLoading()
        fun showSearchResults(results: SearchResults, bestResult: SearchResult?)
        fun showSearchEmpty()
        fun showSearchError()
    }

    private lateinit var mainView: MainView
    private lateinit var searchView: SearchView2
    /**
     * The search in flight, or the last one finished; disposing a finished one has no effect.
     */
    private var searching: Disposable? = null

    fun bind(mainView: MainView, searchView: SearchView2) {
        this.mainView = mainView
        this.searchView = searchView
    }

    /** Searches every kind; no hit of any kind is the empty result. */
    fun search(query: String) {
        // Drops the previous search first, so results for an older query cannot arrive after the
        // newer one.
        searching?.dispose()
        searchView.showSearchLoading()
        searching = search.search(query, true, true, true, true, true).onMain({ results ->
            val lists = listOf(results.stations, results.artists, results.profiles, results.albums, results.songs)
            // A null list counts as empty, e.g. one artist and nothing else still shows results;
            // findTopResult picks the best result, which may be null.
            if (lists.all { it.isNullOrEmpty() }) searchView.showSearchEmpty()
            else searchView.showSearchResults(results, results.findTopResult())
        }, { searchView.showSearchError() })
    }

    /** The text changed: a search still under way for the old text is dropped. */
    fun clear(query: String) {
        searching?.dispose()
    }

    // Each item a result names is loaded before its screen opens, with the loading dialog shown meanwhile.
    fun openStation(id: Int) {
        // Loading shows before the request, and the view's open or error method follows on the
        // main thread.
        mainView.showLoading()
        stations.getStation(id, false).onMain({ mainView.openStation(it) }, { mainView.showStationError() })
    }

    fun openArtist(id: Int) {
        mainView.showLoading()
        artists.getArtist(id, false).onMain({ mainView.openArtist(it) }, { mainView.showArtistError() })
    }

    fun openProfile(id: Int) {
        mainView.showLoading()
        profiles.getProfileById(id).onMain({ mainView.openProfile(it) }, { mainView.showProfileError() })
    }

    /**
     * No request here: the id goes straight to the view.
     */
    fun openAlbum(id: Int) = mainView.openAlbum(id)

    fun openSong(id: Int) = mainView.openSong(id)

    fun openMainProfile() = mainView.openMainProfile()

    /**
     * Unlike FeedPresenter's helper, this returns the Disposable so search can hold it and cancel
     * it later; the open methods ignore it.
     */
    private fun <T> Single<T>.onMain(success: (T) -> Unit, failure: (Throwable) -> Unit): Disposable =
            subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, failure).also { it.keep() }
}
