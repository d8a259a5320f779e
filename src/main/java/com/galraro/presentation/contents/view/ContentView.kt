/*
 * Renders a content page built from typed items and loads it through ContentPresenter. When first
 * attached, it finds a content key and asks the presenter to load it; the presenter answers
 * through showLoading, showError or showContent. showContent rebuilds the container from scratch
 * with headings, images, paragraphs, banner ads and horizontal lists, and registers each list's
 * FrameLayout in one of four maps under its Tag option or a preset constant. Later list-result,
 * list-loading and list-error calls look a group up by that key and switch which of its three
 * tagged children is visible. Clicks go to the presenter or to openRoute, which either loads
 * another page in place or opens the link outside the view.
 */
package com.galraro.presentation.contents.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.common.AppLogger
import com.galraro.data.album.model.Album
import com.galraro.data.artist.model.Artist
import com.galraro.data.download.ImageManager
import com.galraro.data.page.model.Content
import com.galraro.data.playlist.model.Playlist
import com.galraro.data.station.model.Station
import com.galraro.presentation.album.view.AlbumActivity
import com.galraro.presentation.album.view.AlbumAdapter
import com.galraro.presentation.analytics.tracking.AnalyticsTracker
import com.galraro.presentation.artist.view.ArtistActivity
import com.galraro.presentation.artist.view.ArtistAdapter
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseView
import com.galraro.presentation.common.ContentLoadedListener
import com.galraro.presentation.common.SpacingItemDecoration
import com.galraro.presentation.common.extensions.addExtra
import com.galraro.presentation.common.extensions.dpToPx
import com.galraro.presentation.common.extensions.findChildWithTag
import com.galraro.presentation.common.extensions.showAlertDialog
import com.galraro.presentation.common.extensions.hideIndicator
import com.galraro.presentation.common.extensions.inflate
import com.galraro.presentation.common.extensions.localised
import com.galraro.presentation.common.extensions.openUri
import com.galraro.presentation.common.extensions.screenWidth
import com.galraro.presentation.common.extensions.startActivity
import com.galraro.presentation.common.extensions.withExtras
import com.galraro.presentation.contents.presenter.ContentPresenter
import com.galraro.presentation.playlist.view.PlaylistActivity
import com.galraro.presentation.playlist.view.PlaylistAdapter
import com.galraro.presentation.station.view.StationActivity
import com.galraro.presentation.station.view.StationAdapter
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.indicators.LineScalePartyIndicator
import javax.inject.Inject
import kotlinx.android.synthetic.main.view_content.view.*
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Serves as both the presenter's View and its Listener, and is passed to attachView in both roles.
 */
class ContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseView(context, attrs),
        ContentPresenter.View, ContentPresenter.Listener {

    /**
     * Told about each page before it is rendered; ContentActivity uses it to set its title and to
     * track the page.
     */
    var contentLoadedListener: ContentLoadedListener? = null
    /**
     * Forwarded as is_nested_key when a station, artist or album screen is opened. Playlist and
     * content screens do not receive it.
     */
    var isNested: Boolean = true
    @Inject lateinit var presenter: ContentPresenter
    @Inject lateinit var imageManager: ImageManager

    /**
     * Holds the dialog made by showRouteFailure so that onStop can dismiss it.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Set on the first attach, so detaching and reattaching the view does not load the page a
     * second time.
     */
    private var loadRequested = false

    /**
     * Each map goes from a list key to the FrameLayout built for that list; the key is the item's
     * Tag option or one of the preset constants below. A key seen twice keeps only the later list,
     * so the earlier list no longer receives results, loading states or errors.
     */
    private val stationGroups: MutableMap<String, ViewGroup> = mutableMapOf()
    private val artistGroups: MutableMap<String, ViewGroup> = mutableMapOf()
    private val albumGroups: MutableMap<String, ViewGroup> = mutableMapOf()
    private val playlistGroups: MutableMap<String, ViewGroup> = mutableMapOf()

    init {
        // Inflated first, because synthetic view properties such as dynamicContentErrorRetryButton
        // resolve against this layout and are used right below.
        inflate(R.layout.view_content)

        (context.applicationContext as TunedApplication).applicationComponent.inject(this)

        // Must come after injection, which fills presenter; before it, the lateinit property would
        // throw. The view registers itself both as the presenter's view and as its listener.
        presenter.attachView(this, this)
        // The page-level retry button asks the presenter to retry. Each list's own retry button is
        // wired separately in the create functions below.
        dynamicContentErrorRetryButton.onClick { presenter.retry() }

        // Registers the presenter, wrapped in an ActionItem, with this view's lifecycleComponents.
        lifecycleComponents.add(ActionItem(presenter))
    }

    /**
     * The page loads when the view is first shown: the key its page was given (content_key), else
     * the content or the content link (https://<route_host>/contents/<key>) its screen was opened with.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loadRequested) return
        loadRequested = true
        // Only an Activity context yields an intent. Under any other context, only the arguments
        // key can supply the page.
        val intent = (context as? Activity)?.intent
        val key = arguments?.getString("content_key")
                ?: intent?.getParcelableExtra<Content>("content_key")?.contentKey
                ?: intent?.data?.pathSegments?.getOrNull(1)
        // With no key found, no request is made and the inflated layout stays as it is.
        // loadRequested is already set, so a reattach does not try again.
        key?.let { presenter.loadContent(it) }
    }

    override fun onStop() {
        super.onStop()
        // Stops the tracker started by showRouteLoading and dismisses any failure dialog, so that
        // neither continues once the screen stops.
        AnalyticsTracker.stop()
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the references to the list groups. Results that arrive later find no group and
        // return early.
        stationGroups.clear()
        artistGroups.clear()
        albumGroups.clear()
        playlistGroups.clear()
    }

    override fun showContent(content: Content) {
        // The listener runs before the old views are removed, so it sees the new page while the
        // previous one is still on screen.
        contentLoadedListener?.onContentLoaded(content)

        dynamicContentError.visibility = View.GONE
        dynamicContentProgressBar.visibility = View.GONE
        // Clearing the maps together with the container keeps results meant for the previous
        // page's lists from reaching groups that are no longer shown.
        stationGroups.clear()
        artistGroups.clear()
        albumGroups.clear()
        playlistGroups.clear()
        dynamicContentContainer.removeAllViews()
        dynamicContentContainer.verticalLayout {
            // Items with a null type are skipped. Every other item must carry the values its
            // branch reads with !!, or rendering throws: text for headings, images and paragraphs,
            // and options for images, tagged lists and ads.
            for (item in content.items.filter { it.type != null }) {
                when (item.type) {
                    Content.Item.Type.HEADING -> {
                        frameLayout {
                            val text = item.text!!.localised(context)
                            textView {
                                setPadding(resources.dpToPx(8), resources.dpToPx(16), resources.dpToPx(8), 0)
                                setTextAppearance(context, R.style.SectionHeaderTextAppearance)
                                this.text = text
                            }

                            // A non-empty Route option adds a 24dp arrow at the end and makes the
                            // heading clickable; the click goes through openRoute below.
                            val route = item.options?.get("Route")
                            if (!route.isNullOrEmpty()) {
                                imageView {
                                    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_right_arrow))
                                    setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN)
                                }.lparams(resources.dpToPx(24), resources.dpToPx(24), Gravity.END or Gravity.CENTER_VERTICAL) {
                                    setMargins(0, resources.dpToPx(8), resources.dpToPx(8), 0)
                                }

                                // This onClick is set on the heading's FrameLayout, so the whole
                                // heading responds, not only the arrow.
                                onClick { openRoute(route) }
                            }
                        }.lparams(matchParent, wrapContent)
                    }
                    Content.Item.Type.IMAGE -> {
                        // Images span the screen width and take their height from the Ratio
                        // option. For example, width 1080 and Ratio 0.5 give a 1080 by 540 view.
                        val width = context.screenWidth
                        val height = (width * item.options!!["Ratio"]!!.toFloat()).toInt()
                        val image = imageView {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            // A light gray placeholder stays until the image is drawn, and remains
                            // if no address is given.
                            setImageResource(R.color.light_gray)
                        }.lparams(width, height) {
                            topMargin = resources.dpToPx(16)
                        }

                        // The localised text is used as the image address. When it localises to
                        // null, only the placeholder is shown.
                        item.text!!.localised(context)?.let {
                            imageManager.with(this).load(it).resize(width, height).into(image)
                        }

                        val route = item.options?.get("Route")
                        if (!route.isNullOrEmpty()) {
                            image.onClick { openRoute(route) }
                        }
                    }
                    Content.Item.Type.PARAGRAPH -> {
                        val text = item.text!!.localised(context)
                        textView {
                            setPadding(resources.dpToPx(8), resources.dpToPx(8), resources.dpToPx(8), 0)
                            setTextAppearance(context, R.style.BodyTextAppearance)
                            setLineSpacing(0f, 1.25f)
                            this.text = text
                        }
                    }
                    // A tagged list gets a retry callback and a load-more callback, both keyed by
                    // the Tag option. The same tag later routes presenter results back to this
                    // group.
                    Content.Item.Type.TAGGED_STATIONS -> {
                        val tag = item.options!!["Tag"]!!
                        stationGroups[tag] = createStationList({ presenter.loadTaggedStations(tag) }, { presenter.loadMoreStations(tag) })
                    }
                    // Suggested stations also get a load-more callback. The trending and
                    // new-release lists below get none, and their results are shown with hasMore
                    // false.
                    Content.Item.Type.SUGGESTED_STATIONS -> stationGroups[SUGGESTED_STATIONS_TAG] = createStationList({ presenter.loadSuggestedStations() }, { presenter.loadMoreSuggested() })
                    Content.Item.Type.TRENDING_STATIONS -> stationGroups[TRENDING_STATIONS_TAG] = createStationList({ presenter.loadTrendingStations() })
                    Content.Item.Type.TAGGED_ARTISTS -> {
                        val tag = item.options!!["Tag"]!!
                        artistGroups[tag] = createArtistList({ presenter.loadTaggedArtists(tag) }, { presenter.loadMoreArtists(tag) })
                    }
                    Content.Item.Type.TRENDING_ARTISTS -> artistGroups[TRENDING_ARTISTS_TAG] = createArtistList({ presenter.loadTrendingArtists() })
                    Content.Item.Type.TAGGED_ALBUMS -> {
                        val tag = item.options!!["Tag"]!!
                        albumGroups[tag] = createAlbumList({ presenter.loadTaggedAlbums(tag) }, { presenter.loadMoreAlbums(tag) })
                    }
                    Content.Item.Type.NEW_RELEASES_ALBUMS -> albumGroups[NEW_RELEASES_ALBUMS_TAG] = createAlbumList({ presenter.loadNewReleases() })
                    Content.Item.Type.TRENDING_ALBUMS -> albumGroups[TRENDING_ALBUMS_TAG] = createAlbumList({ presenter.loadTrendingAlbums() })
                    Content.Item.Type.TAGGED_PLAYLISTS -> {
                        val tag = item.options!!["Tag"]!!
                        playlistGroups[tag] = createPlaylistList({ presenter.loadTaggedPlaylists(tag) }, { presenter.loadMorePlaylists(tag) })
                    }
                    Content.Item.Type.TRENDING_PLAYLISTS -> playlistGroups[TRENDING_PLAYLISTS_TAG] = createPlaylistList({ presenter.loadTrendingPlaylists() })
                    Content.Item.Type.BANNER_AD -> {
                        // Banner ads use the smart banner size and the AdId option. A failed load
                        // hides the view, so no empty gap remains.
                        ankoView({ AdView(context) }, theme = 0) {
                            setAdSize(AdSize.SMART_BANNER)
                            setAdUnitId(item.options!!["AdId"])
                            adListener = object : AdListener() {
                                override fun onAdFailedToLoad(errorCode: Int) {
                                    visibility = View.GONE
                                }
                            }
                            loadAd(AdRequest.Builder().build())
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = resources.dpToPx(8)
                        }
                    }
                    else -> AppLogger.warn("Unsupported Content Type: ${item.type}")
                }
            }
        }

        // Called last, once every list group is in its map. Any list call for a key that is not in
        // a map returns without effect.
        presenter.onContentRendered(content)
    }

    override fun openRoute(route: String) {
        var sanitised = Uri.parse(route)

        // A route without a scheme, such as /contents/abc, also enters this branch. The text to
        // replace does not occur in it, so it stays unchanged, has no host, and is still loaded in
        // place as abc.
        if (sanitised.scheme != "http" && sanitised.scheme != "https") {
            // map any other scheme onto the route host
            sanitised = Uri.parse(sanitised.toString().replace("${sanitised.scheme}://", "https://${context.getString(R.string.route_host)}/"))
        }

        val host = sanitised.host

        if ((!host.isNullOrEmpty() && sanitised.host != context.getString(R.string.route_host))
                || sanitised.pathSegments.getOrNull(0) != "contents") {
            context.openUri(sanitised)
        } else {
            // The new page replaces the current one in this same view through showContent. A
            // contents link with no second segment loads nothing.
            sanitised.pathSegments.getOrNull(1)?.let { presenter.loadContent(it) }
        }
    }

    /**
     * Page-level states only toggle the progress bar and the error panel; showContent hides both
     * when a page arrives.
     */
    override fun showLoading() {
        dynamicContentError.visibility = View.GONE
        dynamicContentProgressBar.visibility = View.VISIBLE
    }

    override fun showError() {
        dynamicContentProgressBar.visibility = View.GONE
        dynamicContentError.visibility = View.VISIBLE
    }

    override fun showTaggedStations(tag: String, stations: List<Station>, hasMore: Boolean) {
        // Unknown keys return here without effect; this covers lists of a previous page after
        // showContent cleared the maps. Each group's spinner, error row and list are found by the
        // tag strings set in createStationList.
        val stationGroup = stationGroups[tag] ?: return
        (stationGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (stationGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
        (stationGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.VISIBLE

        // The cast holds because stationGroups only receives groups from createStationList, whose
        // list always gets a StationAdapter. hasMore is set before the items are handed over.
        val adapter = (stationGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).adapter as StationAdapter
        adapter.hasMore = hasMore
        adapter.items = stations
    }

    override fun showTaggedArtists(tag: String, artists: List<Artist>, hasMore: Boolean) {
        // Same three-child switch as showTaggedStations, for artist groups built by
        // createArtistList; the ArtistAdapter cast relies on that.
        val artistGroup = artistGroups[tag] ?: return
        (artistGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (artistGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
        (artistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.VISIBLE

        val adapter = (artistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).adapter as ArtistAdapter
        adapter.hasMore = hasMore
        adapter.items = artists
    }

    override fun showTaggedAlbums(tag: String, albums: List<Album>, hasMore: Boolean) {
        // Same three-child switch, for album groups from createAlbumList, whose list holds an
        // AlbumAdapter.
        val albumGroup = albumGroups[tag] ?: return
        (albumGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (albumGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
        (albumGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.VISIBLE

        val adapter = (albumGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).adapter as AlbumAdapter
        adapter.hasMore = hasMore
        adapter.items = albums
    }

    override fun showTaggedPlaylists(tag: String, playlists: List<Playlist>, hasMore: Boolean) {
        // Same three-child switch, for playlist groups from createPlaylistList, whose list holds a
        // PlaylistAdapter.
        val playlistGroup = playlistGroups[tag] ?: return
        (playlistGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (playlistGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
        (playlistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.VISIBLE

        val adapter = (playlistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).adapter as PlaylistAdapter
        adapter.hasMore = hasMore
        adapter.items = playlists
    }

    /**
     * Preset lists reuse the tagged methods under fixed keys. Suggested stations pass hasMore
     * through, while the trending and new-release lists always pass false.
     */
    override fun showSuggestedStations(stations: List<Station>, hasMore: Boolean) = showTaggedStations(SUGGESTED_STATIONS_TAG, stations, hasMore)

    override fun showTrendingStations(stations: List<Station>) = showTaggedStations(TRENDING_STATIONS_TAG, stations, false)

    override fun showTrendingArtists(artists: List<Artist>) = showTaggedArtists(TRENDING_ARTISTS_TAG, artists, false)

    override fun showNewReleasesAlbums(albums: List<Album>) = showTaggedAlbums(NEW_RELEASES_ALBUMS_TAG, albums, false)

    override fun showTrendingAlbums(albums: List<Album>) = showTaggedAlbums(TRENDING_ALBUMS_TAG, albums, false)

    override fun showTrendingPlaylists(playlists: List<Playlist>) = showTaggedPlaylists(TRENDING_PLAYLISTS_TAG, playlists, false)

    /**
     * Route loading starts the AnalyticsTracker with this context; showRouteFailure and onStop
     * stop it.
     */
    override fun showRouteLoading() {
        AnalyticsTracker.start(context)
    }

    override fun showTaggedStationsLoading(tag: String) {
        // Loading shows the spinner and hides both the list and the error row, so a retry replaces
        // the error with the spinner.
        val stationGroup = stationGroups[tag] ?: return
        (stationGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).visibility = View.VISIBLE
        (stationGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (stationGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
    }

    override fun showTaggedArtistsLoading(tag: String) {
        // Same loading switch as for stations, applied to an artist group; an unknown key returns.
        val artistGroup = artistGroups[tag] ?: return
        (artistGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).visibility = View.VISIBLE
        (artistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (artistGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
    }

    override fun showTaggedAlbumsLoading(tag: String) {
        // Same loading switch, applied to an album group.
        val albumGroup = albumGroups[tag] ?: return
        (albumGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).visibility = View.VISIBLE
        (albumGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (albumGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
    }

    override fun showTaggedPlaylistsLoading(tag: String) {
        // Same loading switch, applied to a playlist group.
        val playlistGroup = playlistGroups[tag] ?: return
        (playlistGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).visibility = View.VISIBLE
        (playlistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (playlistGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.GONE
    }

    /**
     * Preset loading states map onto the tagged loading methods with the same fixed keys the
     * result methods use, so each state reaches the group registered in showContent.
     */
    override fun showSuggestedStationsLoading() = showTaggedStationsLoading(SUGGESTED_STATIONS_TAG)

    override fun showTrendingStationsLoading() = showTaggedStationsLoading(TRENDING_STATIONS_TAG)

    override fun showTrendingArtistsLoading() = showTaggedArtistsLoading(TRENDING_ARTISTS_TAG)

    override fun showNewReleasesAlbumsLoading() = showTaggedAlbumsLoading(NEW_RELEASES_ALBUMS_TAG)

    override fun showTrendingAlbumsLoading() = showTaggedAlbumsLoading(TRENDING_ALBUMS_TAG)

    override fun showTrendingPlaylistsLoading() = showTaggedPlaylistsLoading(TRENDING_PLAYLISTS_TAG)

    /**
     * A failed route stops the tracker and shows a dialog with one OK button. The dialog is kept
     * so that onStop can dismiss it.
     */
    override fun showRouteFailure() {
        AnalyticsTracker.stop()
        progressDialog = context.showAlertDialog {
            setMessage(R.string.loading_content_error)
            setPositiveButton(R.string.dialog_ok, null)
        }
    }

    override fun showTaggedStationsError(tag: String) {
        // An error hides the spinner and the list and shows the error row. Its retry button calls
        // the onRetry given when the group was built.
        val stationGroup = stationGroups[tag] ?: return
        (stationGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (stationGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (stationGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.VISIBLE
    }

    override fun showTaggedArtistsError(tag: String) {
        val artistGroup = artistGroups[tag] ?: return
        (artistGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (artistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (artistGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.VISIBLE
    }

    override fun showTaggedAlbumsError(tag: String) {
        val albumGroup = albumGroups[tag] ?: return
        (albumGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (albumGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (albumGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.VISIBLE
    }

    override fun showTaggedPlaylistsError(tag: String) {
        val playlistGroup = playlistGroups[tag] ?: return
        (playlistGroup.findChildWithTag(AVLoadingIndicatorView::class.java.simpleName)!! as AVLoadingIndicatorView).hideIndicator()
        (playlistGroup.findChildWithTag(RecyclerView::class.java.simpleName)!! as RecyclerView).visibility = View.GONE
        (playlistGroup.findChildWithTag(LinearLayout::class.java.simpleName)!! as LinearLayout).visibility = View.VISIBLE
    }

    /**
     * Preset errors map onto the tagged error methods with the fixed keys.
     */
    override fun showSuggestedStationsError() = showTaggedStationsError(SUGGESTED_STATIONS_TAG)

    override fun showTrendingStationsError() = showTaggedStationsError(TRENDING_STATIONS_TAG)

    override fun showTrendingArtistsError() = showTaggedArtistsError(TRENDING_ARTISTS_TAG)

    override fun showNewReleasesAlbumsError() = showTaggedAlbumsError(NEW_RELEASES_ALBUMS_TAG)

    override fun showTrendingAlbumsError() = showTaggedAlbumsError(TRENDING_ALBUMS_TAG)

    override fun showTrendingPlaylistsError() = showTaggedPlaylistsError(TRENDING_PLAYLISTS_TAG)

    override fun openStation(station: Station) {
        context.startActivity(StationActivity::class) {
            // The whole station object goes into the extras under station_key, together with
            // isNested.
            withExtras("station_key" to station, "is_nested_key" to isNested)
        }
    }

    override fun openArtist(artist: Artist) {
        context.startActivity(ArtistActivity::class) {
            // The whole artist object goes under artist_key, together with isNested.
            withExtras("artist_key" to artist, "is_nested_key" to isNested)
        }
    }

    override fun openAlbum(album: Album) {
        context.startActivity(AlbumActivity::class) {
            // Albums pass only their id, under album_id_key, not the album object.
            withExtras("album_id_key" to album.id, "is_nested_key" to isNested)
        }
    }

    override fun openPlaylist(playlist: Playlist) {
        context.startActivity(PlaylistActivity::class) {
            // Playlists pass only the playlist object, with no is_nested_key.
            withExtras("playlist_key" to playlist)
        }
    }

    override fun openContent(content: Content) {
        context.startActivity(ContentActivity::class) {
            // Uses content_key, the same extra onAttachedToWindow reads, so the new screen's
            // ContentView loads this content's contentKey.
            withExtras("content_key" to content)
        }
    }

    /**
     * Builds one list group inside the receiver: a FrameLayout holding a horizontal list, a hidden
     * error row and a spinner, all centred. Each child's tag is its class simple name, which is
     * what the show methods look up. Changing a tag or a child's type breaks their !! lookups and
     * casts.
     */
    private fun ViewGroup.createStationList(onRetry: () -> Unit, onLoadMore: (() -> Unit)? = null): FrameLayout = frameLayout {
        // The minimum height keeps room for the spinner and the error row while the list has
        // nothing to show.
        minimumHeight = context.resources.getDimensionPixelSize(R.dimen.station_list_min_height)

        recyclerView {
            tag = RecyclerView::class.java.simpleName
            setPadding(0, resources.dpToPx(8), 0, 0)

            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // onLoadMore is null for the trending list. Item clicks go to presenter.openStation.
            adapter = StationAdapter(imageManager, onLoadMore, { presenter.openStation(it) })

            addItemDecoration(SpacingItemDecoration())
        }.lparams(matchParent, wrapContent)

        verticalLayout {
            tag = LinearLayout::class.java.simpleName
            setGravity(Gravity.CENTER)
            // Stays hidden until an error call for this group makes it visible.
            visibility = View.GONE

            textView(R.string.generic_error_message) {
                textColor = ContextCompat.getColor(context, R.color.text_color_primary)
                textSize = 14f
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            }.lparams(wrapContent, wrapContent)

            ankoView({ Button(ContextThemeWrapper(context, R.style.Widget_AppCompat_Button_Borderless_Colored), null, 0) }, theme = 0) {
                text = context.getString(R.string.generic_error_button)
                // Runs the callback passed in from showContent, for example
                // loadTaggedStations(tag) for a tagged list.
                onClick { onRetry() }
            }.lparams(wrapContent, wrapContent)
        }.lparams(matchParent, wrapContent) {
            gravity = Gravity.CENTER
        }

        // Added last, so it sits above the list and the error row in the FrameLayout.
        ankoView({ AVLoadingIndicatorView(context, null) }, theme = 0) {
            indicator = LineScalePartyIndicator()
            setIndicatorColor(ActivityCompat.getColor(context, R.color.primary))
            tag = AVLoadingIndicatorView::class.java.simpleName
        }.lparams(wrapContent, wrapContent) {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Same layout as createStationList, with an ArtistAdapter, the artist minimum height and
     * presenter.openArtist for clicks.
     */
    private fun ViewGroup.createArtistList(onRetry: () -> Unit, onLoadMore: (() -> Unit)? = null): FrameLayout = frameLayout {
        minimumHeight = context.resources.getDimensionPixelSize(R.dimen.artist_list_min_height)

        recyclerView {
            tag = RecyclerView::class.java.simpleName
            setPadding(0, resources.dpToPx(8), 0, 0)

            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = ArtistAdapter(imageManager, onLoadMore, { presenter.openArtist(it) })

            addItemDecoration(SpacingItemDecoration())
        }.lparams(matchParent, wrapContent)

        verticalLayout {
            tag = LinearLayout::class.java.simpleName
            setGravity(Gravity.CENTER)
            visibility = View.GONE

            textView(R.string.generic_error_message) {
                textColor = ContextCompat.getColor(context, R.color.text_color_primary)
                textSize = 14f
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            }.lparams(wrapContent, wrapContent)

            ankoView({ Button(ContextThemeWrapper(context, R.style.Widget_AppCompat_Button_Borderless_Colored), null, 0) }, theme = 0) {
                text = context.getString(R.string.generic_error_button)
                onClick { onRetry() }
            }.lparams(wrapContent, wrapContent)
        }.lparams(matchParent, wrapContent) {
            gravity = Gravity.CENTER
        }

        ankoView({ AVLoadingIndicatorView(context, null) }, theme = 0) {
            indicator = LineScalePartyIndicator()
            setIndicatorColor(ActivityCompat.getColor(context, R.color.primary))
            tag = AVLoadingIndicatorView::class.java.simpleName
        }.lparams(wrapContent, wrapContent) {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Same layout as createStationList, with an AlbumAdapter, the album minimum height and
     * presenter.openAlbum for clicks.
     */
    private fun ViewGroup.createAlbumList(onRetry: () -> Unit, onLoadMore: (() -> Unit)? = null): FrameLayout = frameLayout {
        minimumHeight = context.resources.getDimensionPixelSize(R.dimen.album_list_min_height)

        recyclerView {
            tag = RecyclerView::class.java.simpleName
            setPadding(0, resources.dpToPx(8), 0, 0)

            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = AlbumAdapter(imageManager, onLoadMore, { presenter.openAlbum(it) })

            addItemDecoration(SpacingItemDecoration())
        }.lparams(matchParent, wrapContent)

        verticalLayout {
            tag = LinearLayout::class.java.simpleName
            setGravity(Gravity.CENTER)
            visibility = View.GONE

            textView(R.string.generic_error_message) {
                textColor = ContextCompat.getColor(context, R.color.text_color_primary)
                textSize = 14f
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            }.lparams(wrapContent, wrapContent)

            ankoView({ Button(ContextThemeWrapper(context, R.style.Widget_AppCompat_Button_Borderless_Colored), null, 0) }, theme = 0) {
                text = context.getString(R.string.generic_error_button)
                onClick { onRetry() }
            }.lparams(wrapContent, wrapContent)
        }.lparams(matchParent, wrapContent) {
            gravity = Gravity.CENTER
        }

        ankoView({ AVLoadingIndicatorView(context, null) }, theme = 0) {
            indicator = LineScalePartyIndicator()
            setIndicatorColor(ActivityCompat.getColor(context, R.color.primary))
            tag = AVLoadingIndicatorView::class.java.simpleName
        }.lparams(wrapContent, wrapContent) {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Same layout as createStationList, with a PlaylistAdapter, the playlist minimum height and
     * presenter.openPlaylist for clicks.
     */
    private fun ViewGroup.createPlaylistList(onRetry: () -> Unit, onLoadMore: (() -> Unit)? = null): FrameLayout = frameLayout {
        minimumHeight = context.resources.getDimensionPixelSize(R.dimen.playlist_list_min_height)

        recyclerView {
            tag = RecyclerView::class.java.simpleName
            setPadding(0, resources.dpToPx(8), 0, 0)

            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = PlaylistAdapter(imageManager, onLoadMore, { presenter.openPlaylist(it) })

            addItemDecoration(SpacingItemDecoration())
        }.lparams(matchParent, wrapContent)

        verticalLayout {
            tag = LinearLayout::class.java.simpleName
            setGravity(Gravity.CENTER)
            visibility = View.GONE

            textView(R.string.generic_error_message) {
                textColor = ContextCompat.getColor(context, R.color.text_color_primary)
                textSize = 14f
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            }.lparams(wrapContent, wrapContent)

            ankoView({ Button(ContextThemeWrapper(context, R.style.Widget_AppCompat_Button_Borderless_Colored), null, 0) }, theme = 0) {
                text = context.getString(R.string.generic_error_button)
                onClick { onRetry() }
            }.lparams(wrapContent, wrapContent)
        }.lparams(matchParent, wrapContent) {
            gravity = Gravity.CENTER
        }

        ankoView({ AVLoadingIndicatorView(context, null) }, theme = 0) {
            indicator = LineScalePartyIndicator()
            setIndicatorColor(ActivityCompat.getColor(context, R.color.primary))
            tag = AVLoadingIndicatorView::class.java.simpleName
        }.lparams(wrapContent, wrapContent) {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onShuffleClicked, reached through the
     * given view.
     */
    private class ShuffleAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onShuffleClicked()
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onPlayClicked.
     */
    private class PlayAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onPlayClicked()
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onMoreClicked.
     */
    private class MoreAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onMoreClicked()
        }
    }

    /**
     * Actions that take a route pass it unchanged to the presenter's openRoute, so one class
     * serves every item of that kind.
     */
    private class AlbumAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    private class StationAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    /**
     * Listener form of the inline banner listener in showContent: a failed load hides the given
     * AdView.
     */
    class HideAdOnFailureListener(private val adView: AdView) : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            adView.visibility = View.GONE
        }
    }

    /**
     * Applies to a builder the same message and single OK button that showRouteFailure sets on its
     * dialog.
     */
    private class ErrorDialogSetup : (AlertDialog.Builder) -> Unit {
        override fun invoke(p1: AlertDialog.Builder) = configure(p1)

        fun configure(builder: AlertDialog.Builder) {
            builder.setMessage(R.string.loading_content_error)
            builder.setPositiveButton(R.string.dialog_ok, null)
        }
    }

    private class TrackAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    private class ProfileAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onDownloadClicked.
     */
    private class DownloadAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onDownloadClicked()
        }
    }

    /**
     * Unlike the presenter actions, this click goes straight to the view's
     * openRoute with the route and ignores the clicked View.
     */
    private class RouteClickAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : (View) -> Unit {
        override fun invoke(v: View) = onClick(v)
        fun onClick(it: View) {
            view.openRoute(route)
        }
    }

    private class ArtistAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    private class LinkAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    /**
     * Adds the content to an Intent under the key content.
     */
    private class PutContentExtra(private val content: Content) : (Intent) -> Unit {
        override fun invoke(p1: Intent) = putContent(p1)
        fun putContent(it: Intent) {
            it.addExtra("content" to content)
        }
    }

    /**
     * Adds only the playlist id to an Intent, under playlist_id_key.
     */
    private class PutPlaylistIdExtra(private val playlist: Playlist) : (Intent) -> Unit {
        override fun invoke(p1: Intent) = putPlaylistId(p1)
        fun putPlaylistId(it: Intent) {
            it.addExtra("playlist_id_key" to playlist.id)
        }
    }

    /**
     * Like RouteClickAction, this sends route to the view's own openRoute, so scheme mapping and
     * in-place loading of contents links apply.
     */
    private class ItemRouteClickAction(private val route: String,
                                       private val item: Content.Item,
                                       private val ui: _LinearLayout,
                                       private val contentView: ContentView,
                                       private val content: Content) : (View) -> Unit {
        override fun invoke(p1: View) = onClick(p1)
        fun onClick(it: View) {
            contentView.openRoute(route)
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onShareClicked.
     */
    private class ShareAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onShareClicked()
        }
    }

    private class PlaylistAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    private class VideoAction(
            private val route: String,
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.openRoute(route)
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onFollowClicked.
     */
    private class FollowAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onFollowClicked()
        }
    }

    /**
     * Function object whose invoke forwards to presenter.onUnfollowClicked.
     */
    private class UnfollowAction(
            private val ui: _LinearLayout,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onUnfollowClicked()
        }
    }

    /**
     * Fixed map keys for preset lists, which have no Tag option. If a content item's Tag equals
     * one of them, both lists share one map entry and the later one wins.
     */
    companion object {
        private const val SUGGESTED_STATIONS_TAG = "preset_suggested_stations"
        private const val TRENDING_STATIONS_TAG = "preset_trending_stations"
        private const val TRENDING_ARTISTS_TAG = "preset_trending_artists"
        private const val NEW_RELEASES_ALBUMS_TAG = "preset_new_releases_albums"
        private const val TRENDING_ALBUMS_TAG = "preset_trending_albums"
        private const val TRENDING_PLAYLISTS_TAG = "preset_trending_playlists"
    }
}
