/*
 * Links a Pager over the artists the user follows to a view and a screen. attach sets the page
 * size and asks for the first page. The Pager's callbacks become view calls that carry a copy of
 * the whole list, and a selected artist goes to the screen.
 */
package com.galraro.presentation.favourites.presenter

import com.galraro.data.artist.model.Artist
import com.galraro.domain.repository.ArtistRepository
import com.galraro.presentation.BasePresenter
import javax.inject.Inject

/** The artists the user follows, page by page (refresh asks for the next one); a tap opens the artist. */
class FollowedArtistsPresenter @Inject constructor(artists: ArtistRepository) : BasePresenter(), Pager.Listener<Artist> {

    interface FollowedArtistsView {
        fun showArtists(artists: List<Artist>, isEndReached: Boolean)
        fun showError()
        fun showLoading()
        fun showEmpty()
    }

    interface FollowedArtistsScreen {
        fun openArtist(artist: Artist)
    }

    private val pager = Pager(artists::getFollowedArtists)
    private lateinit var view: FollowedArtistsView
    private lateinit var screen: FollowedArtistsScreen

    /**
     * Must be called before refresh or retry, since the Pager's callbacks use the lateinit view.
     * initialLoadSize becomes the page size for every later page too.
     */
    fun attach(view: FollowedArtistsView, screen: FollowedArtistsScreen, initialLoadSize: Int) {
        this.view = view
        this.screen = screen
        pager.pageSize = initialLoadSize
        refresh()
    }

    fun refresh() {
        // Does nothing while a page loads or once a short page has come back.
        pager.loadNext(this)?.keep()
    }

    fun retry() = refresh()

    fun selectArtist(artist: Artist) = screen.openArtist(artist)

    override fun onLoading() = view.showLoading()
    /**
     * isEndReached is the opposite of hasMore. For example, with a page size of 20, a page of 15
     * gives hasMore false, so isEndReached is true.
     */
    override fun onPage(page: List<Artist>, all: MutableList<Artist>, first: Boolean, hasMore: Boolean) =
            view.showArtists(all.toList(), !hasMore)
    override fun onEmpty() = view.showEmpty()
    override fun onError() = view.showError()
}
