/*
 * Lists a queue of tracks and reports taps, drags and swipes to the callbacks by adapter position.
 * Gestures never change the adapter's own list: only setTracks replaces it. highlight marks one
 * row and rebinds every row, so a later highlight shows the rows in the order of that list again.
 */
package com.galraro.presentation.track

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.galraro.data.track.model.Track

/**
 * Tracks that a tap plays, a drag moves and a swipe removes (unless read only); the highlighted one
 * is shown in bold (and activated).
 */
class DragDropTrackAdapter(
        private val onTrackClicked: (Int) -> Unit,
        private val onTrackMoved: (Int, Int) -> Unit,
        private val onTrackRemoved: (Int) -> Unit,
        private val readOnly: Boolean
) : RecyclerView.Adapter<DragDropTrackAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * A mutable copy of what setTracks received, so later changes to the caller's list do not
     * reach it.
     */
    private var tracks: MutableList<Track> = mutableListOf()
    private var highlighted = -1

    /**
     * Returns the internal list typed as read-only. It is the same object, not a copy.
     */
    fun getTracks(): List<Track> = tracks

    fun setTracks(tracks: List<Track>) {
        this.tracks = tracks.toMutableList()
        notifyDataSetChanged()
    }

    fun highlight(position: Int) {
        highlighted = position
        notifyDataSetChanged()
    }

    /**
     * With readOnly, both the drag and swipe flags are 0, so no gesture is allowed. Each call
     * builds a new helper, which still has to be attached to the RecyclerView.
     */
    fun getItemTouchHelper() = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            if (readOnly) 0 else ItemTouchHelper.UP or ItemTouchHelper.DOWN, if (readOnly) 0 else ItemTouchHelper.START or ItemTouchHelper.END) {

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Dragging row 2 over row 3 reports (2, 3) and swaps the visible rows, while tracks
            // keeps its order.
            onTrackMoved(viewHolder.adapterPosition, target.adapterPosition)
            notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        // The swipe is only reported: tracks is not shortened and no change is notified here.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = onTrackRemoved(viewHolder.adapterPosition)
    })

    override fun getItemCount() = tracks.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val track = tracks[position]
        // A null name or release name is left out, so a track with only a name shows just the
        // name.
        holder.text.text = listOfNotNull(track.name, track.releaseName).joinToString(" - ")
        holder.text.setTypeface(null, if (position == highlighted) Typeface.BOLD else Typeface.NORMAL)
        holder.text.isActivated = position == highlighted
        // The position is read at tap time, so a row that was dragged reports where it is now.
        holder.text.setOnClickListener { onTrackClicked(holder.adapterPosition) }
    }
}
