package com.galraro.presentation.feed.view

import android.content.Context
import com.galraro.data.download.ImageManager
import com.galraro.data.feed.model.FeedItem
import com.galraro.presentation.common.TextRowAdapter

/** The feed: who did what to which item; a tap opens the item (one at a time while it loads). */
class FeedAdapter(private val context: Context, private val imageManager: ImageManager,
                  private val onFeedItemClickListener: (FeedItem) -> Unit) : TextRowAdapter<FeedItem>() {

    /**
     * This is set by a tap and cleared only through setLoading(false). While it is set, every tap
     * is ignored.
     */
    private var loading = false

    fun setItems(items: List<FeedItem>) {
        rows = items
        notifyDataSetChanged()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun textOf(row: FeedItem) = "${row.source.displayName} ${row.action} ${row.target.displayName}"

    override fun onTap(row: FeedItem, position: Int) {
        if (loading) return
        // The flag is set before the callback, so a second tap while the item loads is dropped.
        loading = true
        onFeedItemClickListener(row)
    }
}
