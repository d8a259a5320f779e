/*
 * Tracks which lyric line playback has reached. updatePosition finds that line and stores it in
 * current, but rebinds every row only when the line changes. setLyrics resets current to -1, so no
 * line is bold until the next position update. Binding reads current to pick the bold row and to
 * dim the rows after it.
 */
package com.galraro.presentation.player.view

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.galraro.data.track.model.LyricRow

/**
 * The lyric lines, the one being sung in bold; onLineChanged hears the index of each new line.
 * With showAll false only lines already reached are shown in full colour.
 */
class LyricAdapter(private val showAll: Boolean, private val onLineChanged: (Int) -> Unit) :
        RecyclerView.Adapter<LyricAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var lyrics: List<LyricRow> = emptyList()
    var current = -1
        private set

    fun setLyrics(lyrics: List<LyricRow>) {
        this.lyrics = lyrics
        current = -1
        notifyDataSetChanged()
    }

    fun updatePosition(position: Long) {
        // With row times 0, 5000, 9000 and position 6000 the line is 1. A position before the
        // first time gives -1, and onLineChanged also hears -1.
        val line = lyrics.indexOfLast { it.time <= position }
        if (line != current) {
            current = line
            notifyDataSetChanged()
            onLineChanged(line)
        }
    }

    override fun getItemCount() = lyrics.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        gravity = Gravity.CENTER
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = lyrics[position].text
        holder.text.setTypeface(null, if (position == current) Typeface.BOLD else Typeface.NORMAL)
        // With showAll false, rows after current are half transparent, and while current is -1
        // every row is.
        holder.text.alpha = if (showAll || position <= current) 1f else 0.5f
    }
}
