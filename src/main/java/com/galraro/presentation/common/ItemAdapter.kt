/*
 * Builds each tile in code: a 120 dp square image over a name of at most two lines. Replacing
 * items redraws the whole list. A tap hands the tile's item to onClick. Binding the last item
 * while hasMore is set calls onLoadMore, and the caller then appends items.
 */
package com.galraro.presentation.common

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galraro.data.download.ImageManager
import com.galraro.presentation.common.extensions.dpToPx

/**
 * A list of tiles (image and name) of one kind of item; a tap opens the item, and reaching the end
 * of a list that has more asks for the next page.
 */
abstract class ItemAdapter<T>(private val imageManager: ImageManager,
                              private val onLoadMore: (() -> Unit)?,
                              private val onClick: (T) -> Unit) : RecyclerView.Adapter<ItemAdapter.Holder>() {

    /**
     * Every new list redraws all tiles, not only the ones that changed.
     */
    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Set by the caller; while it is false, reaching the end asks for nothing.
     */
    var hasMore = false

    protected abstract fun nameOf(item: T): String?
    protected abstract fun imageOf(item: T): String?

    class Holder(val tile: LinearLayout, val image: ImageView, val name: TextView) : RecyclerView.ViewHolder(tile)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // One size serves both the image's width and height and the tile's width.
        val size = parent.resources.dpToPx(120)
        val image = ImageView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(size, size) }
        val name = TextView(parent.context).apply { gravity = Gravity.CENTER_HORIZONTAL; maxLines = 2 }
        val tile = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(image)
            addView(name)
        }
        return Holder(tile, image, name)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = nameOf(item)
        imageManager.with(holder.image).load(imageOf(item)).into(holder.image)
        holder.tile.setOnClickListener(View.OnClickListener { onClick(item) })
        // With 20 items and hasMore set, binding position 19 calls onLoadMore. It is called again
        // each time that tile is rebound until items grow or hasMore is cleared.
        if (position == items.size - 1 && hasMore) onLoadMore?.invoke()
    }
}
