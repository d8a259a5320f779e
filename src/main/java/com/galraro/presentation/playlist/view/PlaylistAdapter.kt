/*
 * Lists playlists through the shared item adapter by giving it each playlist's name and image.
 * Paging and taps go straight on to ItemAdapter.
 */
package com.galraro.presentation.playlist.view

import com.galraro.data.download.ImageManager
import com.galraro.data.playlist.model.Playlist
import com.galraro.presentation.common.ItemAdapter

class PlaylistAdapter(imageManager: ImageManager, onLoadMore: (() -> Unit)?, onClick: (Playlist) -> Unit) :
        ItemAdapter<Playlist>(imageManager, onLoadMore, onClick) {
    override fun nameOf(item: Playlist) = item.name
    override fun imageOf(item: Playlist) = item.image
}
