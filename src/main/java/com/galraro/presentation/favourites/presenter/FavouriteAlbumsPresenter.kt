/*
 * Links a Pager over the repository's favourite albums to a view and a listener. attach sets the
 * page size and asks for the first page, and loadMore and retry ask for the next. The Pager's
 * callbacks become view calls, passing the whole list gathered so far.
 */
package com.galraro.presentation.favourites.presenter

import com.galraro.data.album.model.Release
import com.galraro.domain.repository.TrackRepository
import com.galraro.presentation.BasePresenter
import javax.inject.Inject

/** The user's favourite albums, page by page; a tap opens the album. */
class FavouriteAlbumsPresenter @Inject constructor(tracks: TrackRepository) : BasePresenter(), Pager.Listener<Release> {

    interface FavouriteAlbumsView {
        fun showAlbums(albums: MutableList<Release>, hasMore: Boolean)
        fun showError()
        fun showLoading()
        fun showEmpty()
    }

    interface AlbumSelectionListener {
        fun openAlbum(album: Release)
    }

    private val pager = Pager(tracks::getFavouriteAlbums)
    private lateinit var view: FavouriteAlbumsView
    private lateinit var listener: AlbumSelectionListener

    /**
     * Must be called before loadMore or retry, since the Pager's callbacks use the lateinit view.
     * The page size is set before the first request.
     */
    fun attach(view: FavouriteAlbumsView, listener: AlbumSelectionListener, pageSize: Int) {
        this.view = view
        this.listener = listener
        pager.pageSize = pageSize
        loadMore()
    }

    fun loadMore() {
        // loadNext returns null while a page is loading or after a short page, so then nothing is
        // started.
        pager.loadNext(this)?.keep()
    }

    fun retry() = loadMore()

    fun onAlbumSelected(album: Release) = listener.openAlbum(album)

    override fun onLoading() = view.showLoading()
    /**
     * Passes the Pager's own growing list, not the new page alone.
     */
    override fun onPage(page: List<Release>, all: MutableList<Release>, first: Boolean, hasMore: Boolean) = view.showAlbums(all, hasMore)
    override fun onEmpty() = view.showEmpty()
    override fun onError() = view.showError()
}
