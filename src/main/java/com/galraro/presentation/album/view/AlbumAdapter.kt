/*
 * Tiles of albums, each showing the album's name and image, for the shared ItemAdapter list.
 */
package com.galraro.presentation.album.view

import com.galraro.data.album.model.Album
import com.galraro.data.download.ImageManager
import com.galraro.presentation.common.ItemAdapter

class AlbumAdapter(imageManager: ImageManager, onLoadMore: (() -> Unit)?, onClick: (Album) -> Unit) :
        ItemAdapter<Album>(imageManager, onLoadMore, onClick) {
    override fun nameOf(item: Album) = item.name
    override fun imageOf(item: Album) = item.image
}
