/*
 * Lists stations through the shared item adapter by giving it each station's name and image.
 * Paging and taps go straight on to ItemAdapter.
 */
package com.galraro.presentation.station.view

import com.galraro.data.download.ImageManager
import com.galraro.data.station.model.Station
import com.galraro.presentation.common.ItemAdapter

class StationAdapter(imageManager: ImageManager, onLoadMore: (() -> Unit)?, onClick: (Station) -> Unit) :
        ItemAdapter<Station>(imageManager, onLoadMore, onClick) {
    override fun nameOf(item: Station) = item.name
    override fun imageOf(item: Station) = item.image
}
