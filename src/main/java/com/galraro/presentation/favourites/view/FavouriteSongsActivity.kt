/*
 * Shows the user's favourite tracks as a paged vertical list and lets a FavouritesPresenter drive
 * which of four states is visible: loading, error, empty or the list. onCreate injects the
 * presenter and image manager, works out how many rows fill one screen, and attaches the presenter
 * with that page size. The RecyclerView's adapter sends clicks and load-more requests back to the
 * presenter, which answers through the show methods. It also calls openAlbum when a track's album
 * should be opened.
 */
package com.galraro.presentation.favourites.view

import android.content.res.Resources
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galraro.android.nada.R.id as ViewIds
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.download.ImageManager
import com.galraro.data.track.model.Track
import com.galraro.presentation.track.options.TrackOptionsDialog
import com.galraro.presentation.album.view.AlbumActivity
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.base.PresenterAwareHandler
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.prepare
import com.galraro.presentation.common.util.putPairs
import com.galraro.presentation.favourites.presenter.FavouritesPresenter
import com.wang.avi.AVLoadingIndicatorView
import javax.inject.Inject
import kotlin.math.ceil

/**
 * This screen displays favourite songs.
 */
class FavouriteSongsActivity :
    BaseActivity(),
    FavouritesPresenter.FavouritesView,
    FavouritesPresenter.FavouritesNavigator {

    /**
     * Set by the inject call in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: FavouritesPresenter

    @Inject
    lateinit var imageManager: ImageManager

    /**
     * Injection must run before presenter.attach, because both lateinit fields are empty until
     * then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_starred)

        (applicationContext as TunedApplication).applicationComponent.inject(this)

        // Usable screen height, taken from the system display metrics minus the status and
        // navigation bars.
        val safeHeight =
            Resources.getSystem().displayMetrics.heightPixels -
                    DialogHelper.statusBarHeight(this) -
                    DialogHelper.navigationBarHeight(this)
        val itemHeight = resources.getDimension(R.dimen.my_music_item_min_height)
        // Rounding up keeps a first page from falling short of the screen, e.g. 1704 px / 200 px =
        // 8.52 gives a page of 9 tracks.
        val pageSize = ceil((safeHeight / itemHeight).toDouble()).toInt()
        presenter.attach(this, this, pageSize)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar)!!.prepare()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(ViewIds.starredItemsEmptyTitle)!!.text =
                getString(R.string.no_favourite_songs_title)
        findViewById<TextView>(ViewIds.starredItemsEmptyDescription)!!.text =
                getString(R.string.no_favourite_songs_description)

        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.separator)!!)
        findViewById<RecyclerView>(ViewIds.starredItems)!!.layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(ViewIds.starredItems)!!.addItemDecoration(divider)
        // The first two callbacks go to the presenter (track click and load more); the third opens
        // TrackOptionsDialog for that track's id.
        findViewById<RecyclerView>(ViewIds.starredItems)!!.adapter = PagedHorizontalSongAdapter(
            imageManager,
            { presenter.onTrackClicked(it) },
            { presenter.onLoadMore() },
            { TrackOptionsDialog(this, it.id).show() }
        )

        // The retry button only tells the presenter; the presenter chooses which state to show
        // next.
        findViewById<Button>(ViewIds.starredItemsRetryButton)!!
            .setOnClickListener { presenter.onRetryClicked() }

        // Registered last, once the presenter has been attached and every view has been set up.
        lifecycleHandlers += ActivityAwareHandler(this)
        lifecycleHandlers += PresenterAwareHandler(presenter)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up in the toolbar closes the screen with any exit transition, and returning true
        // consumes the event.
        return if (item.itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hides the error and empty panels and shows the list, then hands the tracks to the adapter.
     */
    override fun showTracks(tracks: List<Track>, replace: Boolean) {
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.prepare()
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.starredItems)!!.visibility = View.VISIBLE

        val adapter = findViewById<RecyclerView>(ViewIds.starredItems)!!.adapter
                as PagedHorizontalSongAdapter
        // The replace flag is set before addTracks, so it is already in place when this batch
        // arrives.
        adapter.setReplace(replace)
        adapter.addTracks(tracks)
    }

    override fun showError() {
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.prepare()
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.starredItems)!!.visibility = View.GONE
    }

    /**
     * Unlike the other states, loading leaves the list's visibility untouched, so tracks already
     * shown stay on screen while the progress indicator appears.
     */
    override fun showLoading() {
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.GONE
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.visibility = View.VISIBLE
    }

    /**
     * Empty and error are mutually exclusive here; each hides the other along with the list.
     */
    override fun showEmpty() {
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.prepare()
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.VISIBLE
        findViewById<RecyclerView>(ViewIds.starredItems)!!.visibility = View.GONE
    }

    /**
     * Opens the album of the tracked release, passing its releaseId and a nested flag as extras.
     */
    override fun openAlbum(track: Track) {
        DialogHelper.startActivity(this, AlbumActivity::class) {
            putPairs(
                "album_id_key" to track.releaseId,
                "is_nested_key" to true
            )
        }
    }
}
