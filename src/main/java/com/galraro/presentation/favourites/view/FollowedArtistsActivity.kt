/*
 * Shows the user's followed artists as a paged vertical list and switches between loading, error,
 * empty and list states as the presenter calls back. onCreate injects dependencies, sizes the
 * first page from the screen height, attaches the presenter and wires the adapter so that taps go
 * to selectArtist and its second callback goes to refresh. Opening an artist starts ArtistActivity
 * for a result with request code 10002. An OK result removes that artist from the adapter's list
 * locally, without asking the presenter.
 */
package com.galraro.presentation.favourites.view

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.artist.model.Artist
import com.galraro.data.download.ImageManager
import com.galraro.presentation.artist.view.ArtistActivity
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.extensions.backActivity
import com.galraro.presentation.common.extensions.navigationBarHeight
import com.galraro.presentation.common.extensions.putExtras
import com.galraro.presentation.common.extensions.setupToolbar
import com.galraro.presentation.common.extensions.startActivityForResult
import com.galraro.presentation.common.extensions.statusBarHeight
import com.galraro.presentation.favourites.presenter.FollowedArtistsPresenter
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_starred.*

class FollowedArtistsActivity : BaseActivity(), FollowedArtistsPresenter.FollowedArtistsView, FollowedArtistsPresenter.FollowedArtistsScreen {

    // Filled by the inject call in onCreate; it must not be read before then, because reading an
    // unset lateinit throws.
    @Inject lateinit var presenter: FollowedArtistsPresenter
    @Inject lateinit var imageManager: ImageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starred)
        (applicationContext as TunedApplication).applicationComponent.inject(this)

        // Number of items needed to fill the screen height left between the system bars
        val displayHeight = Resources.getSystem().displayMetrics.heightPixels - statusBarHeight() - navigationBarHeight()
        // The result is rounded up so a partly visible row still counts. For example, 1700 px left
        // between the bars divided by a 160 px minimum row height gives 10.625, so 11 items are
        // requested.
        val initialLoadSize = Math.ceil((displayHeight / resources.getDimension(R.dimen.my_music_item_min_height)).toDouble()).toInt()

        // The activity serves as both the view and the screen. This runs after injection because
        // the presenter field is lateinit.
        presenter.attach(this, this, initialLoadSize)

        setSupportActionBar(toolbar)
        toolbar.setupToolbar()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        starredItemsEmptyTitle.text = getString(R.string.no_followed_artists_title)
        starredItemsEmptyDescription.text = getString(R.string.no_followed_artists_description)

        val dividerDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@FollowedArtistsActivity, R.drawable.separator)!!)
        }

        starredItems.apply {
            layoutManager = LinearLayoutManager(this@FollowedArtistsActivity, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(dividerDecoration)
            // The first lambda receives the tapped artist and the second asks the presenter to
            // refresh; both go through the injected presenter.
            adapter = PagedHorizontalArtistAdapter(imageManager, {
                presenter.selectArtist(it)
            }, {
                presenter.refresh()
            })
        }

        starredItemsRetryButton.setOnClickListener {
            presenter.retry()
        }

        lifecycleHandlers.add(ActivityAwareHandler(this))
        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Plays the activity's exit transition when one is set, otherwise just finishes.
            ActivityCompat.finishAfterTransition(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Drop the artist that was unfollowed on the artist screen
        if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            val adapter = starredItems.adapter as PagedHorizontalArtistAdapter
            val oldArtists = adapter.artists.toMutableList()
            // If data is null or the extra is missing, the compared value is null or -1. No artist
            // matches, so remove(null) leaves the list as it was.
            val artist = oldArtists.firstOrNull { it.id == data?.getIntExtra("unfollowed_artist_id_key", -1) }
            oldArtists.remove(artist)
            // Assigns a new list instead of changing the adapter's own list in place.
            adapter.artists = oldArtists
        }
    }

    override fun showArtists(artists: List<Artist>, isEndReached: Boolean) {
        starredItemsProgressBar.visibility = View.GONE
        starredItemsError.visibility = View.GONE
        starredItemsEmpty.visibility = View.GONE
        starredItems.visibility = View.VISIBLE
        (starredItems.adapter as PagedHorizontalArtistAdapter).apply {
            // The end flag is set before the artists, so it is already current when the new list
            // is assigned.
            this.isEndReached = isEndReached
            this.artists = artists
        }
    }

    override fun showError() {
        starredItemsProgressBar.visibility = View.GONE
        starredItemsError.visibility = View.VISIBLE
        starredItemsEmpty.visibility = View.GONE
        starredItems.visibility = View.GONE
    }

    // The list is not hidden here, so items already loaded stay on screen while the progress bar
    // shows.
    override fun showLoading() {
        starredItemsError.visibility = View.GONE
        starredItemsEmpty.visibility = View.GONE
        starredItemsProgressBar.visibility = View.VISIBLE
    }

    override fun showEmpty() {
        starredItemsProgressBar.visibility = View.GONE
        starredItemsError.visibility = View.GONE
        starredItemsEmpty.visibility = View.VISIBLE
        starredItems.visibility = View.GONE
    }

    override fun openArtist(artist: Artist) {
        startActivityForResult(ArtistActivity::class, 10002) {
            // Passes the artist and this activity's canonical name under the backActivity key for
            // ArtistActivity to read.
            putExtras("artist_key" to artist, backActivity to FollowedArtistsActivity::class.java.canonicalName)
        }
    }

    companion object
}
