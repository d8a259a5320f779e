/*
 * Builds every favourites row in code and binds one item of the subclass's list to it. Subclasses
 * own the data: they replace the protected rows, set more for paging, and supply text and image
 * through nameOf, subtitleOf and imageOf. After changing rows, a subclass must call a notify
 * method itself, because this class only reads them. Binding the last row while more is true calls
 * onLoadMore, so the next page is requested as the user scrolls to the end.
 */
package com.galraro.presentation.favourites.view

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.data.download.ImageManager
import com.galraro.presentation.common.extensions.dpToPx

/**
 * The rows of a favourites list (image, name, subtitle, and an options button where the list has
 * one); a tap opens the item, and showing the last row of a list that has more asks for the next page.
 */
abstract class PagedRowAdapter<T>(private val imageManager: ImageManager,
                                  private val onClick: (T) -> Unit,
                                  private val onLoadMore: () -> Unit,
                                  private val onOptions: ((T) -> Unit)? = null) : RecyclerView.Adapter<PagedRowAdapter.Holder>() {

    /**
     * Replaced as a whole by subclasses rather than changed in place; getItemCount and
     * onBindViewHolder read it.
     */
    protected var rows: List<T> = emptyList()
    /**
     * False by default, so a subclass that never sets it never gets onLoadMore.
     */
    protected var more = false

    /**
     * A null name or subtitle is left out of the row's text, and a row with neither shows empty
     * text.
     */
    protected abstract fun nameOf(item: T): String?
    protected open fun subtitleOf(item: T): String? = null
    /**
     * The result goes to the image loader as is; song rows always return null.
     */
    protected abstract fun imageOf(item: T): String?

    class Holder(val row: LinearLayout, val image: ImageView, val name: TextView, val options: TextView) : RecyclerView.ViewHolder(row)

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val resources = parent.resources
        // The image is 56 dp square; this size and the paddings are converted to pixels for the
        // screen's density.
        val size = resources.dpToPx(56)
        val image = ImageView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(size, size) }
        val name = TextView(parent.context).apply {
            // Zero width with weight 1 makes the name fill the space between the image and the
            // options button.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setPadding(resources.dpToPx(12), 0, 0, 0)
        }
        val options = TextView(parent.context).apply {
            text = "⋮"
            contentDescription = resources.getString(R.string.options_title)
            setPadding(resources.dpToPx(12), 0, resources.dpToPx(12), 0)
            // Lists built without onOptions hide the button, and GONE also frees its space in the
            // row.
            visibility = if (onOptions == null) View.GONE else View.VISIBLE
        }
        val row = LinearLayout(parent.context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = resources.getDimensionPixelSize(R.dimen.my_music_item_min_height)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(image)
            addView(name)
            addView(options)
        }
        return Holder(row, image, name, options)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = rows[position]
        // Name and subtitle go on separate lines, e.g. "Song" and "Album" give "Song\nAlbum"; with
        // no subtitle, only the name shows.
        holder.name.text = listOfNotNull(nameOf(item), subtitleOf(item)).joinToString("\n")
        imageManager.with(holder.image).load(imageOf(item)).into(holder.image)
        // Listeners are set again on each bind because holders are reused for other positions;
        // each lambda captures this bind's item.
        holder.row.setOnClickListener { onClick(item) }
        holder.options.setOnClickListener { onOptions?.invoke(item) }
        // This runs on every bind of the last row, so a rebind after notifyDataSetChanged, or
        // scrolling back to it, calls onLoadMore again while more stays true.
        if (position == rows.size - 1 && more) onLoadMore()
    }
}
