/*
 * Links a Pager over the repository's favourite tracks to a view and a navigator. attach sets the
 * page size and asks for the first page, and onLoadMore and onRetryClicked ask for the next. The
 * Pager's callbacks become view calls, and a tapped track goes to the navigator.
 */
package com.galraro.presentation.favourites.presenter

import com.galraro.data.track.model.Track
import com.galraro.domain.repository.TrackRepository
import com.galraro.presentation.BasePresenter
import javax.inject.Inject

/** The user's favourite songs, page by page; a tap opens the song's album. */
class FavouritesPresenter @Inject constructor(tracks: TrackRepository) : BasePresenter(), Pager.Listener<Track> {

    interface FavouritesView {
        /** [replace]: the tracks replace those shown, else they follow them. */
        fun showTracks(tracks: List<Track>, replace: Boolean)
        fun showError()
        fun showLoading()
        fun showEmpty()
    }

    interface FavouritesNavigator {
        fun openAlbum(track: Track)
    }

    private val pager = Pager(tracks::getFavourites)
    private lateinit var view: FavouritesView
    private lateinit var navigator: FavouritesNavigator

    /**
     * Call first: the Pager's callbacks use the lateinit view, and the page size must be set
     * before the first request.
     */
    fun attach(view: FavouritesView, navigator: FavouritesNavigator, pageSize: Int) {
        this.view = view
        this.navigator = navigator
        pager.pageSize = pageSize
        onLoadMore()
    }

    fun onLoadMore() {
        // Nothing starts while a page loads or after the last page came back short.
        pager.loadNext(this)?.keep()
    }

    fun onRetryClicked() = onLoadMore()

    fun onTrackClicked(track: Track) = navigator.openAlbum(track)

    override fun onLoading() = view.showLoading()
    /**
     * Sends only the new page, with first as replace: the first page replaces what is shown and
     * later pages are appended. For example, with pages of 20, the second call appends tracks 21
     * to 40.
     */
    override fun onPage(page: List<Track>, all: MutableList<Track>, first: Boolean, hasMore: Boolean) = view.showTracks(page, first)
    override fun onEmpty() = view.showEmpty()
    override fun onError() = view.showError()
}
