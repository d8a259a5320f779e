/*
 * Shows the favourite stations in a vertical RecyclerView and switches between the loading, error,
 * empty and list states as FavouritesPresenter2 calls the view methods. onCreate binds the
 * presenter with a page size estimated from screen height, then wires the adapter so that item
 * clicks and requests for the next page go back to the presenter. Stations are opened for a result
 * with request code 10001. When that screen returns RESULT_OK, the station whose id came back is
 * dropped from the list. The adapter on the RecyclerView is the only holder of the stations on
 * screen.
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
import com.galraro.data.station.model.Station
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.IntentExtensions
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.favourites.presenter.FavouritesPresenter2
import com.galraro.presentation.station.view.StationActivity
import com.wang.avi.AVLoadingIndicatorView
import javax.inject.Inject

class FavouriteStationsActivity :
    BaseActivity(),
    FavouritesPresenter2.FavouritesNavigator,
    FavouritesPresenter2.FavouritesView {

    @Inject
    lateinit
    var presenter: FavouritesPresenter2

    @Inject
    lateinit
    var imageManager: ImageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starred)
        (applicationContext as TunedApplication).applicationComponent.inject(this)

        // Number of rows needed to fill the visible screen area
        val height = Resources.getSystem().displayMetrics.heightPixels
        // Uses the full device display height, not the activity window, minus the status and
        // action bars.
        val recyclerViewHeight = height.toFloat() - DialogHelper.statusBarHeight(this) - DialogHelper.actionBarHeight(this)
        val itemHeight = resources.getDimension(R.dimen.my_music_item_min_height)
        // Rounds up so that a partly visible row still counts. For example, (1920 - 72 - 168) /
        // 160 = 10.5 gives 11 items per page.
        val itemsPerPage = Math.ceil((recyclerViewHeight / itemHeight).toDouble()).toInt()

        // presenter is lateinit and is only set by the inject call above, so bind must come after
        // it or it throws.
        presenter.bind(this, this, itemsPerPage)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        // Looks up the same toolbar that was just set as the action bar. The !! throws if the
        // layout has no view with that id.
        val myToolbar = findViewById<Toolbar>(ViewIds.toolbar)!!
        ViewUtils.styleToolbar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(ViewIds.starredItemsEmptyTitle)!!.text =
                getString(R.string.no_favourite_stations_title)
        findViewById<TextView>(ViewIds.starredItemsEmptyDescription)!!.text =
                getString(R.string.no_favourite_stations_description)

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.separator)!!
        dividerItemDecoration.setDrawable(drawable)

        findViewById<RecyclerView>(ViewIds.starredItems)!!.apply {
            layoutManager = LinearLayoutManager(
                this@FavouriteStationsActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
        }

        findViewById<RecyclerView>(ViewIds.starredItems)!!.addItemDecoration(dividerItemDecoration)
        // The adapter is created once here. Every later method casts the RecyclerView's adapter
        // back to PagedHorizontalStationAdapter, so replacing it with another type would break
        // those casts.
        findViewById<RecyclerView>(ViewIds.starredItems)!!.adapter =
                PagedHorizontalStationAdapter(imageManager,
                        onItemClicked = {
                            presenter.onStationClicked(it)
                        },
                        onLoadNext = {
                            presenter.loadNextPage()
                        }
                )

        findViewById<Button>(ViewIds.starredItemsRetryButton)!!.setOnClickListener {
                    presenter.retry()
                }

        lifecycleHandlers.add(ActivityAwareHandler(this))
        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Plays any exit transition before finishing instead of navigating to a parent
                // activity.
                ActivityCompat.finishAfterTransition(this)
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // 10001 is the request code used when opening a station
        if (requestCode == 10001 &&
                resultCode == Activity.RESULT_OK) {
            // Works directly on the adapter's current list, so rows loaded by earlier pages stay
            // in place.
            val adapter = findViewById<RecyclerView>(ViewIds.starredItems)!!.adapter as
                    PagedHorizontalStationAdapter

            // Drop the station that was unfavourited on the station screen
            val list = adapter
                    .stations
                    .toMutableList()
            // The extra is read again for each station. If the intent is null, id is null and no
            // station matches. If the key is missing, id is -1 and only a station with id -1 would
            // match.
            val unfavouritedStation = list.firstOrNull {
                val id = intent?.getIntExtra("unfavourited_station_id_key",
                        -1)
                it.id == id
            }
            if (null != unfavouritedStation) {
                list.remove(unfavouritedStation)
            }
            // Assigned even when nothing was removed, so the adapter receives a copy of its own
            // list.
            adapter.stations = list
        }
    }

    override fun showStations(stations: List<Station>, clear: Boolean) {
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.starredItems)!!.visibility = View.VISIBLE

        val adapter = (findViewById<RecyclerView>(ViewIds.starredItems)!!.adapter as
                PagedHorizontalStationAdapter)

        // Set before stations is assigned, so the adapter knows whether to replace or append when
        // the new list arrives.
        adapter.clearOnUpdate = clear
        adapter.stations = stations
    }

    override fun showError() {
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.starredItems)!!.visibility = View.GONE
    }

    /**
     * Leaves the RecyclerView's visibility unchanged, so rows already shown stay visible while
     * another page loads.
     */
    override fun showLoading() {
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.GONE
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.visibility =
                View.VISIBLE
    }

    override fun showEmpty() {
        findViewById<AVLoadingIndicatorView>(ViewIds.starredItemsProgressBar)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.starredItemsEmpty)!!.visibility = View.VISIBLE
        findViewById<RecyclerView>(ViewIds.starredItems)!!.visibility = View.GONE
    }

    override fun openStation(station: Station) {
        // 10001 must match the request code checked in onActivityResult, otherwise unfavourited
        // stations are never removed.
        DialogHelper.startActivityForResult(this, StationActivity::class,
                10001,
                {
                    // Passes the station itself and this activity's canonical class name under the
                    // key DialogHelper gives for the calling activity.
                    IntentExtensions.putExtras(this,
                            "station_key" to station,
                            DialogHelper.callingActivityKey(this@FavouriteStationsActivity) to
                                    FavouriteStationsActivity::class.java.canonicalName)
                }
        )
    }

    companion object

}
