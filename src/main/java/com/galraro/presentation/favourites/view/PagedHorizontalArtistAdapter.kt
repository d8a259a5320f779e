package com.galraro.presentation.favourites.view

import com.galraro.data.artist.model.Artist
import com.galraro.data.download.ImageManager

/** The followed artists: artists is the whole list; the next page is asked at its end until isEndReached. */
class PagedHorizontalArtistAdapter(imageManager: ImageManager, onClick: (Artist) -> Unit, onLoadMore: () -> Unit)
    : PagedRowAdapter<Artist>(imageManager, onClick, onLoadMore) {

    var isEndReached = false
        set(value) {
            field = value
            // The last row asks for another page only while more is true, so setting this to true
            // stops further requests.
            more = !value
        }

    var artists: List<Artist>
        get() = rows
        set(value) {
            // toList makes a new list, so later changes to the caller's list do not change the
            // rows shown.
            rows = value.toList()
            notifyDataSetChanged()
        }

    override fun nameOf(item: Artist) = item.name
    override fun imageOf(item: Artist) = item.image
}
