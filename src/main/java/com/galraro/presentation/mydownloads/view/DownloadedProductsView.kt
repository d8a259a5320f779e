/*
 * Builds a page listing the offline-held products of one type; each subclass only fixes that type.
 * At construction the synced products are read once from the application component's sync
 * controller and filtered by type. Each product becomes one padded text row, or a single
 * empty-notice row is shown if none match. The rows sit in a ScrollView. The list is not rebuilt
 * later, so changes to what is synced show only on a new view.
 */
package com.galraro.presentation.mydownloads.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.realm.model.ProductType
import com.galraro.presentation.base.BaseView
import com.galraro.presentation.common.extensions.dpToPx

/** A downloads page: the products of one type held offline, each with its number of tracks, or a word that there are none. */
abstract class DownloadedProductsView(context: Context, attrs: AttributeSet?, type: ProductType) : BaseView(context, attrs) {

    init {
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The cast throws if the application object is not a TunedApplication.
        val products = (context.applicationContext as TunedApplication).applicationComponent.syncController()
                .syncedProducts().filter { it.productType == type }
        val padding = resources.dpToPx(16)
        products.forEach { product ->
            rows.addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                // The plural form is chosen by the track count, which is also a format argument. A
                // product with no name shows "#" and its id, e.g. productId 42 gives "#42".
                text = resources.getQuantityString(R.plurals.downloaded_product, product.trackIds.size,
                        product.name ?: "#${product.productId}", product.trackIds.size)
            })
        }
        // The empty notice appears only when no product of this type is synced.
        if (products.isEmpty()) {
            rows.addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                setText(R.string.downloads_empty)
            })
        }
        // The ScrollView gets the whole list as its single child, so a long list scrolls.
        addView(ScrollView(context).apply { addView(rows) })
    }
}

/**
 * The albums page lists ALBUM products.
 */
class AlbumsFragment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        DownloadedProductsView(context, attrs, ProductType.ALBUM)

/**
 * The mixes page lists STATION products.
 */
class MixesFragment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        DownloadedProductsView(context, attrs, ProductType.STATION)

/**
 * The playlists page lists PLAYLIST products.
 */
class PlaylistsFragment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        DownloadedProductsView(context, attrs, ProductType.PLAYLIST)
