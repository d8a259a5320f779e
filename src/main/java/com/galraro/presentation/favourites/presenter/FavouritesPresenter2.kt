/*
 * Links a Pager over the user's favourited stations to a view and a navigator. bind sets the page
 * size and asks for the first page, and loadNextPage and retry ask for the next. The Pager's
 * callbacks become view calls, and a tapped station goes to the navigator.
 */
package com.galraro.presentation.favourites.presenter

import com.galraro.data.station.model.Station
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.presentation.BasePresenter
import javax.inject.Inject

/** The user's favourite stations, page by page; a tap opens the station. */
class FavouritesPresenter2 @Inject constructor(stations: PlaybackEvents) : BasePresenter(), Pager.Listener<Station> {

    interface FavouritesNavigator {
        fun openStation(station: Station)
    }

    interface FavouritesView {
        /** [stations] is the whole list so far; [clear] when it starts anew. */
        fun showStations(stations: List<Station>, clear: Boolean)
        fun showError()
        fun showLoading()
        fun showEmpty()
    }

    private val pager = Pager(stations::getFavouritedStations)
    private lateinit var navigator: FavouritesNavigator
    private lateinit var view: FavouritesView

    /**
     * Must run before loadNextPage or retry, since the Pager's callbacks use the lateinit view.
     * The page size is set before the first request.
     */
    fun bind(navigator: FavouritesNavigator, view: FavouritesView, itemsPerPage: Int) {
        this.navigator = navigator
        this.view = view
        pager.pageSize = itemsPerPage
        loadNextPage()
    }

    fun loadNextPage() {
        // Returns without loading while a page is in flight or after a short page.
        pager.loadNext(this)?.keep()
    }

    fun retry() = loadNextPage()

    fun onStationClicked(station: Station) = navigator.openStation(station)

    override fun onLoading() = view.showLoading()
    /**
     * Sends a copy of the whole gathered list, with clear true only for the first page. For
     * example, after two pages of 20, it sends all 40 with clear false.
     */
    override fun onPage(page: List<Station>, all: MutableList<Station>, first: Boolean, hasMore: Boolean) =
            view.showStations(all.toList(), first)
    override fun onEmpty() = view.showEmpty()
    override fun onError() = view.showError()
}
