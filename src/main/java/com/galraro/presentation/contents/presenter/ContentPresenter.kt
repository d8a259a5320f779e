/*
 * Runs a content page screen. loadContent fetches a page by key; the first page is shown in place,
 * and any later one is handed to the listener to open elsewhere. Once the view has drawn a page,
 * onContentRendered starts one load per item by its type, and each load reports loading, data or
 * error to its own view method. Tagged stations and artists are paged by offset and gathered per
 * tag in maps, while suggested stations gather in one list. Requests run on the io scheduler and
 * report on the main thread. attachView has to come first, because view and listener are lateinit.
 */
package com.galraro.presentation.contents.presenter

import com.galraro.data.album.model.Album
import com.galraro.data.artist.model.Artist
import com.galraro.data.page.model.Content
import com.galraro.data.playlist.model.Playlist
import com.galraro.data.station.model.Station
import com.galraro.data.util.PagedResponse
import com.galraro.domain.repository.ArtistRepository
import com.galraro.domain.repository.EditPlaylistPresenter
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.presentation.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * A content page: loads the page by its key, then each list the page holds (stations and artists
 * by tag, a page at a time, or the preset lists) when the view has drawn it.
 */
class ContentPresenter @Inject constructor(
        private val pages: EditPlaylistPresenter,
        private val stations: PlaybackEvents,
        private val artists: ArtistRepository) : BasePresenter() {

    /**
     * Each list has its own trio of loading, data and error calls. The tagged calls carry the tag,
     * so several lists of one type can live on the page together. hasMore tells the view whether
     * another page can be asked.
     */
    interface View {
        fun showContent(content: Content)
        fun showLoading()
        fun showError()
        fun showRouteLoading()
        fun showRouteFailure()
        fun showTaggedStations(tag: String, stations: List<Station>, hasMore: Boolean)
        fun showTaggedArtists(tag: String, artists: List<Artist>, hasMore: Boolean)
        fun showTaggedAlbums(tag: String, albums: List<Album>, hasMore: Boolean)
        fun showTaggedPlaylists(tag: String, playlists: List<Playlist>, hasMore: Boolean)
        fun showSuggestedStations(stations: List<Station>, hasMore: Boolean)
        fun showTrendingStations(stations: List<Station>)
        fun showTrendingArtists(artists: List<Artist>)
        fun showNewReleasesAlbums(albums: List<Album>)
        fun showTrendingAlbums(albums: List<Album>)
        fun showTrendingPlaylists(playlists: List<Playlist>)
        fun showTaggedStationsLoading(tag: String)
        fun showTaggedArtistsLoading(tag: String)
        fun showTaggedAlbumsLoading(tag: String)
        fun showTaggedPlaylistsLoading(tag: String)
        fun showSuggestedStationsLoading()
        fun showTrendingStationsLoading()
        fun showTrendingArtistsLoading()
        fun showNewReleasesAlbumsLoading()
        fun showTrendingAlbumsLoading()
        fun showTrendingPlaylistsLoading()
        fun showTaggedStationsError(tag: String)
        fun showTaggedArtistsError(tag: String)
        fun showTaggedAlbumsError(tag: String)
        fun showTaggedPlaylistsError(tag: String)
        fun showSuggestedStationsError()
        fun showTrendingStationsError()
        fun showTrendingArtistsError()
        fun showNewReleasesAlbumsError()
        fun showTrendingAlbumsError()
        fun showTrendingPlaylistsError()
    }

    /**
     * Navigation out of the page; openContent receives the pages that loadContent fetches after
     * the first one has been shown.
     */
    interface Listener {
        fun openStation(station: Station)
        fun openArtist(artist: Artist)
        fun openAlbum(album: Album)
        fun openPlaylist(playlist: Playlist)
        fun openContent(content: Content)
        fun openRoute(route: String)
    }

    private lateinit var view: View
    private lateinit var listener: Listener
    /**
     * The last key asked for, which retry reuses; while it is null, retry does nothing.
     */
    private var requested: String? = null
    /**
     * Set only when a first page has been shown. A failed first load leaves it false, so a retry
     * still loads in place instead of opening a new screen.
     */
    private var shown = false

    /** What each list by tag holds so far. */
    private val taggedStations = mutableMapOf<String, List<Station>>()
    private val taggedArtists = mutableMapOf<String, List<Artist>>()
    /**
     * Suggested stations gathered so far; its size is the offset of the next request.
     */
    private val suggested = mutableListOf<Station>()

    fun attachView(view: View, listener: Listener) {
        this.view = view
        this.listener = listener
    }

    /** Loads the page of that key; the first page loads in place, a later one opens on its own screen. */
    fun loadContent(id: String) {
        requested = id
        // Captured before the request, so the callback acts in the mode that held when the load
        // started.
        val first = !shown
        if (first) view.showLoading() else view.showRouteLoading()
        pages.getContent(id).onMain({ content ->
            if (first) {
                shown = true
                view.showContent(content)
            } else {
                listener.openContent(content)
            }
        }, { if (first) view.showError() else view.showRouteFailure() })
    }

    /** Loads the last page asked for again. */
    fun retry() {
        requested?.let { loadContent(it) }
    }

    fun onContentRendered(content: Content) {
        // Emptied before the loads start, so a page drawn again begins every paged list at offset
        // 0.
        taggedStations.clear()
        taggedArtists.clear()
        suggested.clear()
        content.items.forEach { item ->
            val tag = item.options?.get("Tag")
            // A tagged item whose options have no "Tag" starts no load, and types not listed are
            // ignored. Two tagged items of one type with the same tag share one map entry.
            when (item.type) {
                Content.Item.Type.TAGGED_STATIONS -> tag?.let { loadTaggedStations(it) }
                Content.Item.Type.SUGGESTED_STATIONS -> loadSuggestedStations()
                Content.Item.Type.TRENDING_STATIONS -> loadTrendingStations()
                Content.Item.Type.TAGGED_ARTISTS -> tag?.let { loadTaggedArtists(it) }
                Content.Item.Type.TRENDING_ARTISTS -> loadTrendingArtists()
                Content.Item.Type.TAGGED_ALBUMS -> tag?.let { loadTaggedAlbums(it) }
                Content.Item.Type.NEW_RELEASES_ALBUMS -> loadNewReleases()
                Content.Item.Type.TRENDING_ALBUMS -> loadTrendingAlbums()
                Content.Item.Type.TAGGED_PLAYLISTS -> tag?.let { loadTaggedPlaylists(it) }
                Content.Item.Type.TRENDING_PLAYLISTS -> loadTrendingPlaylists()
                else -> {}
            }
        }
    }

    fun loadTaggedStations(tag: String) {
        // Dropping what the tag held makes loadMoreStations ask from offset 0.
        taggedStations.remove(tag)
        view.showTaggedStationsLoading(tag)
        loadMoreStations(tag)
    }

    fun loadMoreStations(tag: String) {
        // The offset is the number of stations already held. For example, holding 40 asks for
        // offset 40 with 20 more.
        val have = taggedStations[tag].orEmpty()
        stations.getStationsByTag(tag, have.size, PAGE_SIZE).onMain({ page ->
            val all = have + page.results
            taggedStations[tag] = all
            // More is shown while the gathered count is below the server's total. For example,
            // with a total of 45, the third page brings the count to 45 and gives false.
            view.showTaggedStations(tag, all, all.size < page.total)
        }, { view.showTaggedStationsError(tag) })
    }

    fun loadSuggestedStations() {
        suggested.clear()
        view.showSuggestedStationsLoading()
        loadMoreSuggested()
    }

    fun loadMoreSuggested() {
        // Offset is the count gathered so far; a null page counts as empty.
        stations.getPresetStations(suggested.size, PAGE_SIZE).onMain({ page ->
            suggested += page.orEmpty()
            // More is judged by a full page: 20 results give true, 12 give false. A last page of
            // exactly 20 still reports more, and the next call, if it returns nothing, then
            // reports none. The view gets a copy, not the growing list.
            view.showSuggestedStations(suggested.toList(), page.orEmpty().size == PAGE_SIZE)
        }, { view.showSuggestedStationsError() })
    }

    /**
     * A single request with no paging and no state held here.
     */
    fun loadTrendingStations() {
        view.showTrendingStationsLoading()
        stations.getTrendingStations().onMain({ view.showTrendingStations(it) }, { view.showTrendingStationsError() })
    }

    fun loadTaggedArtists(tag: String) {
        // Same reset as for stations: the artist list for the tag starts again from offset 0.
        taggedArtists.remove(tag)
        view.showTaggedArtistsLoading(tag)
        loadMoreArtists(tag)
    }

    fun loadMoreArtists(tag: String) {
        // Offset is the number of artists already held for the tag.
        val have = taggedArtists[tag].orEmpty()
        artists.searchArtistsByTag(tag, have.size, PAGE_SIZE).onMain({ page: PagedResponse<Artist> ->
            val all = have + page.results
            taggedArtists[tag] = all
            // More while the gathered artists are fewer than page.total.
            view.showTaggedArtists(tag, all, all.size < page.total)
        }, { view.showTaggedArtistsError(tag) })
    }

    fun loadTrendingArtists() {
        view.showTrendingArtistsLoading()
        artists.getTrendingArtists().onMain({ view.showTrendingArtists(it) }, { view.showTrendingArtistsError() })
    }

    // No repository of the app serves albums or playlists by tag, new or trending: those lists show their error.
    fun loadTaggedAlbums(tag: String) = view.showTaggedAlbumsError(tag)
    fun loadMoreAlbums(tag: String) = view.showTaggedAlbumsError(tag)
    fun loadNewReleases() = view.showNewReleasesAlbumsError()
    fun loadTrendingAlbums() = view.showTrendingAlbumsError()
    fun loadTaggedPlaylists(tag: String) = view.showTaggedPlaylistsError(tag)
    fun loadMorePlaylists(tag: String) = view.showTaggedPlaylistsError(tag)
    fun loadTrendingPlaylists() = view.showTrendingPlaylistsError()

    /**
     * These only forward to the listener, so they need attachView first.
     */
    fun openStation(station: Station) = listener.openStation(station)
    fun openArtist(artist: Artist) = listener.openArtist(artist)
    fun openAlbum(album: Album) = listener.openAlbum(album)
    fun openPlaylist(playlist: Playlist) = listener.openPlaylist(playlist)
    fun openRoute(route: String) = listener.openRoute(route)

    // A page is a list of items, not one thing to shuffle, play, download, share or follow, and it has no menu:
    // these do nothing.
    fun onShuffleClicked() {}
    fun onPlayClicked() {}
    fun onMoreClicked() {}
    fun onDownloadClicked() {}
    fun onShareClicked() {}
    fun onFollowClicked() {}
    fun onUnfollowClicked() {}

    /**
     * Subscribes on io and observes on the main thread, so each view call runs on the main thread.
     * The subscription is passed to keep.
     */
    private fun <T> Single<T>.onMain(success: (T) -> Unit, failure: (Throwable) -> Unit) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, failure).keep()
    }

    companion object {
        /**
         * Page size for tagged and suggested loads, and the mark of a full page in
         * loadMoreSuggested.
         */
        const val PAGE_SIZE = 20
    }
}
