package com.galraro.presentation.common

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.galraro.presentation.common.extensions.dpToPx

/** A list of one-line rows; each adapter says what a row shows and what a tap does. */
abstract class TextRowAdapter<T> : RecyclerView.Adapter<TextRowAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Subclasses assign rows; nothing here redraws, so they notify the change themselves.
     */
    protected var rows: List<T> = emptyList()

    protected abstract fun textOf(row: T): CharSequence?

    protected abstract fun onTap(row: T, position: Int)

    /** A long press; nothing unless the adapter has more to offer. */
    protected open fun onLongTap(row: T): Boolean = false

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 12 dp on every side.
        val padding = parent.resources.dpToPx(12)
        return Holder(TextView(parent.context).apply {
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        holder.text.text = textOf(row)
        // The position is read at tap time, so it follows moves since binding; it is -1 if the row
        // is being removed.
        holder.text.setOnClickListener { onTap(row, holder.adapterPosition) }
        holder.text.setOnLongClickListener { onLongTap(row) }
    }
}
