/*
 * Runs the main screen: a tabbed pager of Home, My Music, Connect and, when the config allows,
 * Discover pages, plus a toolbar search mode that swaps the pager for a results list. After
 * injection the activity binds itself to MainPresenter as both its main view and its search view.
 * User actions such as result taps, the profile button and incoming links go to the presenter,
 * which calls back into the show and open methods to render results, errors or start other
 * screens. Search mode hinges on searchActive: setting it and calling invalidateOptionsMenu makes
 * onPrepareOptionsMenu rebuild the toolbar and its listeners from that flag.
 */
package com.galraro.presentation.main.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.application.config.AppConfig
import com.galraro.common.AnalyticsTracker
import com.galraro.data.artist.model.Artist
import com.galraro.data.download.ImageManager
import com.galraro.data.profile.model.Profile
import com.galraro.data.search.model.AlbumSearchResult
import com.galraro.data.search.model.ArtistSearchResult
import com.galraro.data.search.model.ProfileSearchResult
import com.galraro.data.search.model.SearchResult
import com.galraro.data.search.model.SearchResults
import com.galraro.data.search.model.SongSearchResult
import com.galraro.data.search.model.StationSearchResult
import com.galraro.data.station.model.Station
import com.galraro.presentation.album.view.AlbumActivity
import com.galraro.presentation.artist.view.ArtistActivity
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.base.ViewPagerHandler
import com.galraro.presentation.common.ViewPagerAdapter
import com.galraro.presentation.common.ViewPagerAdapter.Page
import com.galraro.presentation.common.extensions.dpToPx
import com.galraro.presentation.common.extensions.fadeOut
import com.galraro.presentation.common.extensions.openActivity
import com.galraro.presentation.common.extensions.openUri
import com.galraro.presentation.common.extensions.putArg
import com.galraro.presentation.common.extensions.setupToolbar
import com.galraro.presentation.common.extensions.showDialog
import com.galraro.presentation.common.extensions.statusBarHeight
import com.galraro.presentation.common.extensions.textSizeOf
import com.galraro.presentation.common.extensions.withArgs
import com.galraro.presentation.contents.view.ContentView
import com.galraro.presentation.feed.view.ActivityFeedView
import com.galraro.presentation.main.presenter.MainPresenter
import com.galraro.presentation.profile.view.MyProfileActivity
import com.galraro.presentation.profile.view.ProfileActivity
import com.galraro.presentation.station.view.StationActivity
import com.galraro.presentation.track.options.TrackOptionsDialog
import com.galraro.presentation.widget.progress.ProgressLoader
import kotlinx.android.synthetic.main.activity_landing.*
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

/**
 * Implements both presenter view contracts, so one bind call in onCreate wires the presenter to
 * the tabbed screen and to the search UI alike.
 */
@Suppress("DEPRECATION")
class LandingActivity : BaseActivity(),
        MainPresenter.MainView,
        MainPresenter.SearchView2 {

    @Inject lateinit var presenter: MainPresenter
    @Inject lateinit var imageManager: ImageManager
    @Inject lateinit var analytics: AnalyticsTracker
    @Inject lateinit var config: AppConfig

    private lateinit var viewPagerAdapter: ViewPagerAdapter

    /**
     * Stays null until search mode is first prepared; until then dispatchTouchEvent skips its
     * keyboard-hiding check.
     */
    private var searchView: SearchView? = null
    /**
     * Holds only the most recent error dialog, so onPause can dismiss it; each new error replaces
     * the reference.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set true by a toolbar tap or the home button and false when the search view collapses;
     * onPrepareOptionsMenu reads it to pick which menu to build.
     */
    private var searchActive = false
    /**
     * The toolbar's original start inset, captured once so search mode can shift it by 16dp and
     * the normal menu can restore it exactly.
     */
    private var contentInsetStart = 0

    /**
     * Last query that actually triggered a search, kept untrimmed; showSearchEmpty puts it into
     * the no-results title.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        (applicationContext as TunedApplication)
                .applicationComponent
                .inject(this)

        // Must come after inject, because presenter is lateinit and reading it earlier would
        // throw.
        presenter.bind(this, this)

        // Toolbar
        setSupportActionBar(toolbar)
        toolbar.setupToolbar()
        // A tap anywhere on the toolbar enters search mode in the same way as the home button in
        // onOptionsItemSelected.
        toolbar.setOnClickListener {
            analytics.trackSearchOpened()
            searchActive = true
            invalidateOptionsMenu()
        }
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            // The up indicator is swapped for a search icon, so the navigation button acts as the
            // search trigger rather than navigating up.
            it.setHomeAsUpIndicator(R.drawable.ic_search)
            it.title = getString(R.string.search_hint, getString(R.string.app_name))
        }
        contentInsetStart = toolbar.contentInsetStartWithNavigation

        // Results list
        searchResults.layoutManager = LinearLayoutManager(this)
        // onResult dispatches on the result's runtime type, and any other item, such as a heading
        // string, matches no branch and is ignored. onSong opens the track options dialog for the
        // song's id.
        searchResults.adapter = SearchResultsAdapter(
                ctx = this,
                imageManager = imageManager,
                onResult = { any ->
                    when (any) {
                        is StationSearchResult -> presenter.openStation(any.id)
                        is ArtistSearchResult -> presenter.openArtist(any.id)
                        is ProfileSearchResult -> presenter.openProfile(any.id)
                        is AlbumSearchResult -> presenter.openAlbum(any.id)
                        is SongSearchResult -> presenter.openSong(any.id)
                    }
                },
                onSong = { track ->
                    TrackOptionsDialog(
                            ctx = this,
                            trackId = (track as SongSearchResult).id).show()
                })

        // Offset the pager by the status bar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (viewpager.layoutParams as CoordinatorLayout.LayoutParams).topMargin = -statusBarHeight
        }

        // Tab adapter
        viewpager.offscreenPageLimit = 3
        // The hook wires the Home page's feed header so that a tap selects tab index 2, the
        // Connect page. Both lookups use !!, so the Home layout must contain those ids.
        viewPagerAdapter = ViewPagerAdapter(this).apply {
            onPageCreated { page ->
                if (page is HomeView) {
                    val feedView = page.findViewById<ActivityFeedView>(R.id.activityFeedView)!!
                    val header = feedView.findViewById<FrameLayout>(R.id.layoutHeader)!!

                    @Suppress("DEPRECATION")
                    header.setOnClickListener {  tabs.getTabAt(2)!!.select() }
                }
            }

            // Page order is relied on elsewhere: index 0 is home for onBackPressed, indices 0–2
            // map to analytics events, and index 2 is the header target. With an offscreen limit
            // of 3, up to four pages stay alive at once.
            setPages(listOf(
                    Page(title = getString(R.string.home_title), viewClass = HomeView::class),
                    Page(title = getString(R.string.my_music_title), viewClass = MyMusicView::class),
                    Page(title = getString(R.string.connect_title), viewClass = ActivityFeedView::class, args = withArgs(Bundle(),
                            Pair("feed_id", "me"),
                            Pair("show_follow_nada_kita", true),
                            Pair("show_suggested_users", true),
                            Pair("show_header", true))),
                    Page(title = getString(R.string.discover_title), viewClass = ContentView::class, args = withArgs(Bundle(),
                            Pair("content_key", "discover"))))
            )
        }

        // Drops the last page, Discover, when isNadaKita is false. This has to run before the
        // adapter is set on the pager, and it relies on pages being a mutable list at runtime.
        if (!config.isNadaKita) {
            (viewPagerAdapter.pages as MutableList<Page>).remove(viewPagerAdapter.pages.last())
        }

        viewpager.adapter = viewPagerAdapter

        // Builds the tabs from the adapter's page titles, so it must follow setting the adapter;
        // removing a page after this point would leave the tabs out of step.
        tabs.setupWithViewPager(viewpager)

        // Track tabs
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Reports the newly selected tab; unselect and reselect events are deliberately
                // left without tracking.
                refreshTabAnalytics()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Registers helpers on BaseActivity's lifecycleHandlers list, giving them the presenter,
        // the pager adapter and the tabs.
        lifecycleHandlers.add(ActivityAwareHandler(this))
        lifecycleHandlers.add(ActionItem(presenter))
        lifecycleHandlers.add(ViewPagerHandler(viewPagerAdapter, tabs))

        // Intent links
        if (intent.data != null) {
            // Posting to the main thread's queue defers opening the link until after onCreate
            // returns and the presenter and pager are fully set up.
            Handler().post {
                openLink(intent.data!!)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intent links
        if (intent.data != null) {
            // Uses the intent passed in; setIntent is never called, so getIntent still returns the
            // original launch intent.
            Handler().post {
                openLink(intent.data!!)
            }
        }
    }

    /** A station link (https://<route_host>/stations/<id>) opens that station; other links go to openUri. */
    private fun openLink(uri: Uri) {
        val segments = uri.pathSegments
        if (uri.host == getString(R.string.route_host) && segments.firstOrNull() == "stations")
            segments.getOrNull(1)?.toIntOrNull()?.let { presenter.openStation(it) }
        else openUri(uri)
    }

    override fun onResume() {
        super.onResume()
        // The tab listener fires only when the selection changes, so the current tab is reported
        // again each time the screen resumes.
        refreshTabAnalytics()
    }

    override fun onPause() {
        super.onPause()

        // Clears the global progress loader and any error dialog so neither outlives the paused
        // activity's window.
        ProgressLoader.hide()
        dialog?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs after every invalidateOptionsMenu. In search mode it expands the search action and
     * re-registers fresh listeners each time; otherwise it removes the search item so only the
     * profile action shows.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (searchActive) {

            val profileMenu = menu.findItem(R.id.action_profile)
            val menuItem = menu.findItem(R.id.action_search)
            searchView = (menuItem.actionView) as SearchView
            searchView!!.background = ContextCompat.getDrawable(this, R.drawable.bg_search)

            // Recursively restyles the SearchView's inner text field and icons, because the
            // default styling does not match bg_search.
            tintSearchViews(searchView!!)

            // Set the content inset such that the icon is where the navigation button is
            toolbar.setContentInsetStartWithNavigation(
                    contentInsetStart - resources.dpToPx(16))

            menuItem.expandActionView()
            profileMenu.isVisible = false
            tabs.visibility = View.GONE
            searchContainer.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the pager laid out underneath the results, so its
            // pages keep their size while search is open.
            viewpager.visibility = View.INVISIBLE
            searchProgress.visibility = View.GONE
            toolbarSeparator.visibility = View.GONE

            menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Restores the tab layout, then clears searchActive and invalidates the menu, so
                // the else branch removes the search item and resets the inset.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    menuItem.isVisible = false
                    profileMenu.isVisible = true
                    tabs.visibility = View.VISIBLE
                    searchContainer.visibility = View.GONE
                    viewpager.visibility = View.VISIBLE
                    toolbarSeparator.visibility = View.VISIBLE

                    searchActive = false
                    invalidateOptionsMenu()

                    return true
                }
            })

            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // Each listener owns its own Timer. A cancelled Timer cannot schedule again, so
                // onQueryTextChange creates a new one after cancelling.
                private var timer = Timer()

                // Submitting cancels any pending debounced search and searches at once if the text
                // has at least two non-whitespace characters. For example, " a b " passes and
                // searches "a b" lowercased, while the untrimmed text is stored as query.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    timer.cancel()

                    query?.let {
                        if (it.filter { !it.isWhitespace() }.length >= 2) {
                            this@LandingActivity.query = it
                            presenter.search(it.trim().toLowerCase())
                        }
                    }

                    return true
                }

                // Each keystroke cancels the pending search. With two or more non-whitespace
                // characters it calls clear and schedules a search 1000 ms later, so typing "ab"
                // then "abc" within a second searches only "abc". Shorter text just cancels
                // without clearing.
                override fun onQueryTextChange(query: String?): Boolean {
                    timer.cancel()

                    query?.let {
                        if (it.filter { !it.isWhitespace() }.length >= 2) {
                            presenter.clear(it)

                            // Debounce the search while typing
                            timer = Timer()
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    // TimerTask runs on the Timer's background thread, so the
                                    // query update and the presenter call are sent back to the UI
                                    // thread.
                                    runOnUiThread {
                                        this@LandingActivity.query = it
                                        presenter.search(it.trim().toLowerCase())
                                    }
                                }
                            }, 1000)
                        }
                    }

                    return true
                }
            })

        } else {
            // Outside search mode the search item is removed from the inflated menu, and the inset
            // captured in onCreate is restored.
            menu.removeItem(R.id.action_search)
            toolbar.setContentInsetStartWithNavigation(contentInsetStart)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button, showing the search icon, enters search mode and then still falls
        // through to super.
        if (item.itemId == android.R.id.home) {
            analytics.trackSearchOpened()
            searchActive = true
            invalidateOptionsMenu()
        } else if (item.itemId == R.id.action_profile) {
            presenter.openMainProfile()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        searchView?.apply {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // An ACTION_DOWN outside the SearchView's on-screen rectangle hides the keyboard.
                // The event is always passed on to super, so the tap itself still reaches its
                // target.
                if (!getViewBounds(this).contains(event.x.toInt(), event.y.toInt())) {
                    val imm = this@LandingActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onBackPressed() {
        // Navigate back to home tab if we aren't there
        if (viewpager.currentItem != 0) {
            viewpager.currentItem = 0
        } else {
            super.onBackPressed()
        }
    }

    private fun refreshTabAnalytics() {
        // Only positions 0–2 are tracked; selecting Discover at position 3 sends no tab event.
        when (tabs.selectedTabPosition) {
            0 -> analytics.trackHomeTab()
            1 -> analytics.trackMyMusicTab()
            2 -> analytics.trackConnectTab()
        }
    }

    override fun showSearchLoading() {
        searchProgress.visibility = View.VISIBLE
        searchResults.visibility = View.GONE
        noSearchResultsContainer.visibility = View.GONE
    }

    /**
     * Flattens results into one list where a heading string precedes each section, in the order
     * top hit, artists, albums, songs, stations, profiles. A null section adds no heading, but an
     * empty list still adds one. Example: no best result, artists [a1, a2] and songs [s1] give
     * [artist heading, a1, a2, song heading, s1].
     */
    override fun showSearchResults(results: SearchResults, bestResult: SearchResult?) {
        searchProgress.visibility = View.GONE

        val items = mutableListOf<Any>()

        if (bestResult != null) {
            items.add(getString(R.string.search_top_hit_heading))
            items.add(bestResult)
        }
        results.artists
                ?.let { resultItem ->
                    items.add(getString(R.string.search_artist_heading))
                    items.addAll(resultItem)
                }
        results.albums
                ?.let { resultItem ->
                    items.add(getString(R.string.search_album_heading))
                    items.addAll(resultItem)
                }
        results.songs
                ?.let { resultItem ->
                    items.add(getString(R.string.search_song_heading))
                    items.addAll(resultItem)
                }
        results.stations
                ?.let { resultItem ->
                    items.add(getString(R.string.search_station_heading))
                    items.addAll(resultItem)
                }
        results.profiles
                ?.let { resultItem ->
                    items.add(getString(R.string.search_profiles_heading))
                    items.addAll(resultItem)
                }

        noSearchResultsContainer.visibility = View.GONE
        searchResults.visibility = View.VISIBLE
        (searchResults.adapter as SearchResultsAdapter).setItems(items)
        // A new result set always starts at the top, whatever the list was scrolled to before.
        searchResults.scrollToPosition(0)
    }

    override fun showSearchEmpty() {
        searchProgress.visibility = View.GONE
        searchResults.visibility = View.GONE
        noSearchResultsContainer.visibility = View.VISIBLE
        noSearchResultsTitle.text = getString(R.string.no_search_results_heading, query)
    }

    override fun showSearchError() {
        searchProgress.visibility = View.GONE
        searchResults.visibility = View.GONE
        noSearchResultsContainer.visibility = View.VISIBLE
        noSearchResultsTitle.text = getString(R.string.search_results_error_title)
    }

    override fun showStationError() {
        ProgressLoader.hide()
        // Stored so onPause can dismiss it; the loader is hidden first so it does not sit over the
        // dialog.
        dialog = showDialog {
            setMessage(R.string.loading_station_error)
            setPositiveButton(R.string.dialog_ok, null)
        }
    }

    override fun showArtistError() {
        ProgressLoader.hide()
        dialog = showDialog {
            setMessage(R.string.loading_artist_error)
            setPositiveButton(R.string.dialog_ok, null)
        }
    }

    override fun showProfileError() {
        ProgressLoader.hide()
        dialog = showDialog {
            setMessage(getString(R.string.loading_profile_error))
            setPositiveButton(R.string.dialog_ok, null)
        }
    }

    override fun showFeedError() {
        // Feed errors only stop the loader; unlike the other errors, no dialog is shown.
        ProgressLoader.hide()
    }

    override fun showLoading() {
        ProgressLoader.show(this)
    }

    override fun hideEmptyIcon() {
        // Searches the whole activity hierarchy by id and does nothing if no loaded page holds
        // that view.
        findViewById<ImageView>(R.id.imageViewEmptyIcon)?.visibility = View.GONE
    }

    override fun openMainProfile() {
        openActivity(MyProfileActivity::class)
    }

    override fun openStation(station: Station) {
        openActivity(StationActivity::class) {
            putArg("station_key" to station)
        }
    }

    override fun openArtist(artist: Artist) {
        openActivity(ArtistActivity::class) {
            putArg("artist_key" to artist)
        }
    }

    override fun openProfile(profile: Profile) {
        openActivity(ProfileActivity::class) {
            putArg("profile_key" to profile)
        }
    }

    override fun openAlbum(albumId: Int) {
        openActivity(AlbumActivity::class) {
            putArg("album_id_key" to albumId)
        }
    }

    override fun openSong(songId: Int) {
        // Songs open in AlbumActivity too, passing the song id under its own key instead of an
        // album id.
        openActivity(AlbumActivity::class) {
            putArg("song_id_key" to songId)
        }
    }

    /**
     * Returns the view's bounds in screen coordinates; for example, a 300×48 view at screen
     * position (40, 100) yields Rect(40, 100, 340, 148).
     */
    private fun getViewBounds(view: View): Rect {
        return Rect().also {
            val location = IntArray(2)
            view.getLocationOnScreen(location)

            it.left = location[0]
            it.top = location[1]
            it.right = location[0] + view.width
            it.bottom = location[1] + view.height
        }
    }

    /**
     * Walks the view tree depth-first. EditTexts get text, hint, font, size and padding;
     * ImageViews get a gray filter; ViewGroups recurse into each child; other views and null are
     * left alone. A group with no children yields the empty range 0..-1.
     */
    private fun tintSearchViews(v: View?) {
        if (v != null) {
            if (v is EditText) {
                v.setTextColor(Color.BLACK)
                v.setHintTextColor(Color.parseColor("#888888"))
                v.hint = getString(R.string.search_hint, getString(R.string.app_name))
                v.typeface = android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL)
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbar.textSizeOf())
                v.setPadding(resources.dpToPx(8), 0, resources.dpToPx(8), 0)
            } else if (v is ImageView) {
                v.setColorFilter(Color.parseColor("#888888"))
            } else if (v is ViewGroup) {
                for (i in 0..(v.childCount - 1)) {
                    tintSearchViews(v.getChildAt(i))
                }
            }
        }
    }

    companion object
}
