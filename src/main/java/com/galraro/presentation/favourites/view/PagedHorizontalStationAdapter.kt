package com.galraro.presentation.favourites.view

import com.galraro.data.download.ImageManager
import com.galraro.data.station.model.Station

/** The favourite stations: stations is the whole list; its end asks the presenter for more, which knows whether there is. */
class PagedHorizontalStationAdapter(imageManager: ImageManager, onItemClicked: (Station) -> Unit, onLoadNext: () -> Unit)
    : PagedRowAdapter<Station>(imageManager, onItemClicked, onLoadNext) {

    /** Set when the next list starts anew rather than continuing the one shown. */
    var clearOnUpdate = true

    var stations: List<Station>
        get() = rows
        set(value) {
            val shown = rows.size
            rows = value.toList()
            // A continued list that grew gets only its new rows inserted, and the rest are not
            // rebound. A fresh or shorter list redraws everything. For example, 10 rows shown and
            // 15 given inserts 5 at position 10.
            if (clearOnUpdate || rows.size < shown) notifyDataSetChanged() else notifyItemRangeInserted(shown, rows.size - shown)
        }

    init {
        more = true
    }

    override fun nameOf(item: Station) = item.name
    override fun subtitleOf(item: Station) = item.description
    override fun imageOf(item: Station) = item.image
}
