/*
 * Shows favourite albums in a row, with name, artist names and image drawn from each Release.
 */
package com.galraro.presentation.favourites.view

import com.galraro.data.album.model.Release
import com.galraro.data.download.ImageManager

/** The favourite albums: updateAlbums gives the whole list. */
class PagedHorizontalAlbumAdapter(imageManager: ImageManager, onClick: (Release) -> Unit, onLoadMore: () -> Unit)
    : PagedRowAdapter<Release>(imageManager, onClick, onLoadMore) {

    override fun nameOf(item: Release) = item.name
    /**
     * Joins the artists' names with the default ", " separator; with no artists, the subtitle is
     * null.
     */
    override fun subtitleOf(item: Release) = item.artists?.joinToString { it.name }
    override fun imageOf(item: Release) = item.image

    fun currentAlbums(): List<Release> = rows

    fun updateAlbums(albums: List<Release>) {
        // Stores a copy, so later changes to the caller's list do not reach the adapter.
        rows = albums.toList()
        notifyDataSetChanged()
    }

    fun setHasMore(hasMore: Boolean) {
        // Only stores the flag; unlike updateAlbums, it does not call notifyDataSetChanged.
        more = hasMore
    }
}
