/*
 * Shows the parcelled station at once and enables play. It then refreshes the station from
 * getStation and, alongside, loads its favourite state and its similar stations. Tapping a similar
 * station opens another StationActivity for it. Without the extra only the station error is shown.
 */
package com.galraro.presentation.station.view

import android.content.Intent
import android.view.View
import com.galraro.android.nada.R
import com.galraro.data.station.model.Station
import com.galraro.presentation.common.DetailActivity
import com.galraro.presentation.common.extensions.startActivity
import com.galraro.presentation.common.extensions.withExtras
import com.galraro.presentation.common.playInMusicService
import kotlinx.android.synthetic.main.activity_detail.*

/** A station (extra station_key): its name, description, similar stations, favourite, and play in the music service. */
class StationActivity : DetailActivity() {

    override fun load() {
        val given = intent.getParcelableExtra<Station>("station_key") ?: return showError(R.string.loading_station_error)
        show(given.name, given.description, given.image)
        detailPlay.visibility = View.VISIBLE
        // Plays the station from the intent, not the refreshed one.
        detailPlay.setOnClickListener { playInMusicService { it.play(given) } }
        // If the refresh fails, the station error is shown even though the given station is
        // already on screen.
        stations.getStation(given.id, true).onMain({ show(it.name, it.description, it.image) },
                { showError(R.string.loading_station_error) })
        // If the favourite check fails, the favourite control is not shown.
        stations.isStationFavourited(given.id).onMain({ favourited ->
            // The favourite stations list drops the station unfavourited here.
            showFollow(favourited, R.string.unfavourite_title to R.string.favourite_title) { favourite ->
                if (favourite) stations.favouriteStation(given.id)
                else stations.unfavouriteStation(given.id).doOnSuccess { setResult(RESULT_OK, Intent().putExtra("unfavourited_station_id_key", given.id)) }
            }
        }, {})
        stations.getSimilarStations(given.id).onMain({ similar ->
            showList(StationAdapter(imageManager, null) { startActivity(StationActivity::class) { withExtras("station_key" to it) } }
                    .apply { items = similar })
        }, {})
    }
}
