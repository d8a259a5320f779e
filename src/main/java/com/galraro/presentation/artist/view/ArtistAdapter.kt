/*
 * Tiles of artists, each showing the artist's name and image, in the horizontal list the detail
 * screens use.
 */
package com.galraro.presentation.artist.view

import com.galraro.data.artist.model.Artist
import com.galraro.data.download.ImageManager
import com.galraro.presentation.common.ItemAdapter

class ArtistAdapter(imageManager: ImageManager, onLoadMore: (() -> Unit)?, onClick: (Artist) -> Unit) :
        ItemAdapter<Artist>(imageManager, onLoadMore, onClick) {
    override fun nameOf(item: Artist) = item.name
    override fun imageOf(item: Artist) = item.image
}
