package com.galraro.service.sync.model

import com.galraro.data.realm.model.ProductType

/**
 * A product's sync as far as it has gone: the tracks held offline out of its total and those that
 * failed, and the products still waiting (queue).
 */
data class SyncStatus(
        val productId: Int,
        val productType: ProductType = ProductType.STATION,
        val name: String? = null,
        val trackIds: List<Int> = emptyList(),
        val totalTracks: Int = 0,
        val failedTracks: Int = 0,
        val queue: List<Int> = emptyList())
