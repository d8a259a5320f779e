package com.galraro.presentation.favourites.view

import com.galraro.data.download.ImageManager
import com.galraro.data.track.model.Track

/** The favourite songs: addTracks replaces the list after setReplace(true), else adds to it; its end asks the presenter for more. */
class PagedHorizontalSongAdapter(imageManager: ImageManager, onClick: (Track) -> Unit, onLoadMore: () -> Unit,
                                 onOptions: (Track) -> Unit)
    : PagedRowAdapter<Track>(imageManager, onClick, onLoadMore, onOptions) {

    private var replace = true

    init {
        // Nothing here turns more off, so every time the last row is shown, onLoadMore runs.
        more = true
    }

    override fun nameOf(item: Track) = item.name
    override fun subtitleOf(item: Track) = item.releaseName
    override fun imageOf(item: Track): String? = null

    fun setReplace(replace: Boolean) {
        this.replace = replace
    }

    fun addTracks(tracks: List<Track>) {
        // Replacing keeps a new list of tracks. Adding puts the new page after the rows already
        // shown.
        rows = if (replace) tracks.toList() else rows + tracks
        notifyDataSetChanged()
    }
}
