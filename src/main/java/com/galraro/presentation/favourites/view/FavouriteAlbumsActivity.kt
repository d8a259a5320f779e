/*
 * Shows the user's favourite albums as a paged vertical list and keeps its visible state in step
 * with FavouriteAlbumsPresenter. onCreate injects dependencies, works out how many rows fill the
 * screen, and passes that page size to the presenter on attach. The adapter sends album taps and
 * load-more requests back to the presenter, which replies through showAlbums, showError,
 * showLoading, showEmpty and openAlbum. Opening an album starts AlbumActivity for a result. If
 * that screen reports an unfavourited album, onActivityResult removes it from the adapter's list
 * without reloading.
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
import com.galraro.data.album.model.Release
import com.galraro.data.download.ImageManager
import com.galraro.presentation.album.view.AlbumActivity
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.IntentExtensions
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.favourites.presenter.FavouriteAlbumsPresenter
import javax.inject.Inject
import kotlin.math.ceil
import kotlinx.android.synthetic.main.activity_starred.*

class FavouriteAlbumsActivity : BaseActivity(),
                                FavouriteAlbumsPresenter.FavouriteAlbumsView,
                                FavouriteAlbumsPresenter.AlbumSelectionListener {

    // Set by the inject call in onCreate, so nothing may touch it before that call.
    @Inject lateinit var presenter: FavouriteAlbumsPresenter
    @Inject lateinit var imageManager: ImageManager

    companion object {
        /**
         * Tags the AlbumActivity launch in openAlbum, so onActivityResult can pick out that
         * result.
         */
        private const val _TUNED_UNFAVOURITED_ALBUM_REQUEST_CODE = 10000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starred)

        (applicationContext as TunedApplication).applicationComponent.inject(this)
        // Page size: how many items fit on the screen below the system bars
        val displayMetrics = Resources.getSystem().displayMetrics
        // getDimension returns a Float, so this is float division. Example: 1920 px screen, 75 px
        // status bar, 168 px toolbar and a 200 px item height give 1677 / 200 = 8.385.
        val height = (displayMetrics.heightPixels -
                DialogHelper.statusBarHeight(this) -
                DialogHelper.toolbarHeight(this)) / (resources.getDimension(R.dimen.my_music_item_min_height))
        // Rounding up counts a partly visible row, so 8.385 becomes 9 items per page.
        val pageSize = ceil((height)).toInt()
        // Must come after injection and before the adapter and retry lambdas can call the
        // presenter.
        presenter.attach(this, this, pageSize)

        // Initialize toolbar
        setSupportActionBar(toolbar)
        ViewUtils.setUp(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Initialize empty text
        starredItemsEmptyTitle.text = getString(R.string.no_favourite_albums_title)
        starredItemsEmptyDescription.text = getString(R.string.no_favourite_albums_description)

        // Prepare list UI
        val context = this@FavouriteAlbumsActivity
        val separatorItemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(context, R.drawable.separator)
        // Throws if the separator drawable cannot be loaded.
        separatorItemDecorator.setDrawable(drawable!!)
        starredItems.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        starredItems.addItemDecoration(separatorItemDecorator)
        // Set adapter
        starredItems.adapter = PagedHorizontalAlbumAdapter(imageManager, { presenter.onAlbumSelected(it) },
                { presenter.loadMore() })
        // Setup error button
        starredItemsRetryButton.setOnClickListener { presenter.retry() }

        lifecycleHandlers.add(ActivityAwareHandler(this))

        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        when (item.itemId) {
            // Finishes through the transition helper so a shared-element return animation can run.
            android.R.id.home -> ActivityCompat.finishAfterTransition(this)
            else -> handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Results for any other request code, and results other than RESULT_OK, leave the list
            // unchanged.
            _TUNED_UNFAVOURITED_ALBUM_REQUEST_CODE ->
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val listAdapter = starredItems.adapter as PagedHorizontalAlbumAdapter
                        val newList = listAdapter.currentAlbums().toMutableList()

                        // Missing data or a missing id extra (read as -1) match no album. The
                        // copied list is then passed back unchanged.
                        val unfavouritedAlbum = newList.firstOrNull {
                            data != null && it.id == data.getIntExtra("unfavourited_album_id_key", -1)
                        }
                        // Removes only the first album with that id.
                        unfavouritedAlbum?.let { newList.remove(it) }
                        listAdapter.updateAlbums(newList)
                    }
                }
        }
    }

    override fun showAlbums(albums: MutableList<Release>, hasMore: Boolean) {
        // Setup view
        ViewUtils.hide(starredItemsProgressBar)
        starredItemsError.visibility = View.GONE
        starredItemsEmpty.visibility = View.GONE
        starredItems.visibility = View.VISIBLE
        // Load data in view
        val adapter = starredItems.adapter as PagedHorizontalAlbumAdapter
        // Sets the more-pages flag before the new list is handed over, so the adapter applies both
        // together.
        adapter.setHasMore(hasMore)
        adapter.updateAlbums(albums)
    }

    override fun showError() {
        // Setup view
        ViewUtils.hide(starredItemsProgressBar)
        starredItemsError.visibility = View.VISIBLE
        starredItemsEmpty.visibility = View.GONE
        starredItems.visibility = View.GONE
    }

    // Leaves starredItems visible, so rows already shown stay on screen while the next page loads.
    override fun showLoading() {
        starredItemsError.visibility = View.GONE
        starredItemsEmpty.visibility = View.GONE
        starredItemsProgressBar.visibility = View.VISIBLE
    }

    override fun showEmpty() {
        // Setup view
        ViewUtils.hide(starredItemsProgressBar)
        starredItemsError.visibility = View.GONE
        starredItemsEmpty.visibility = View.VISIBLE
        starredItems.visibility = View.GONE
    }

    override fun openAlbum(album: Release) {
        // Uses the shared request code, so the result reaches onActivityResult. The extras carry
        // the album id and mark the album screen as nested.
        DialogHelper.startForResult(this, AlbumActivity::class, _TUNED_UNFAVOURITED_ALBUM_REQUEST_CODE) {
            IntentExtensions.putExtras(this, "album_id_key" to album.id, "is_nested_key" to true)
        }
    }

}
