package com.galraro.presentation.alarm.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.galraro.data.track.model.Track
import com.galraro.presentation.alarm.presenter.EditAlarmPresenter

/** What the alarm can ring with: the default ringtone first, then the user's songs; one is checked (at first the alarm's). */
class EditAlarmAdapter(
        private val onTrackTappedListener: (Track, Int) -> Unit,
        private val onToneTappedListener: () -> Unit,
        private val selectedRingtoneName: String
) : RecyclerView.Adapter<EditAlarmAdapter.Holder>() {

    class Holder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)

    private var tracks: List<Track> = emptyList()
    /**
     * False while the ringtone row is the checked one.
     */
    private var trackSelected = false
    /**
     * Index in tracks of the checked song; -1 when none.
     */
    private var selection = -1

    fun setIsTrackSelected(selected: Boolean) {
        trackSelected = selected
    }

    fun setData(tracks: List<Track>) {
        this.tracks = tracks
        // The song the alarm rings (by its name) is the checked row until another is tapped.
        if (!trackSelected && selection < 0) selection = tracks.indexOfFirst { it.name == selectedRingtoneName }
        // Once a song is checked, later data keeps it checked; a name matching no song leaves the
        // ringtone checked.
        trackSelected = trackSelected || selection >= 0
        notifyDataSetChanged()
    }

    /** The chosen song's position, or -1 for the ringtone. */
    fun setSelection(position: Int) {
        selection = position
        trackSelected = position >= 0
        notifyDataSetChanged()
    }

    /**
     * One more row than songs: position 0 is the ringtone, song i sits at i + 1.
     */
    override fun getItemCount() = tracks.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position == 0) {
            holder.row.text = EditAlarmPresenter.DEFAULT_NAME
            holder.row.isChecked = !trackSelected
            holder.row.setOnClickListener { onToneTappedListener() }
        } else {
            val track = tracks[position - 1]
            holder.row.text = track.name
            holder.row.isChecked = trackSelected && selection == position - 1
            // The listener gets the song's index in tracks, not the row position.
            holder.row.setOnClickListener { onTrackTappedListener(track, position - 1) }
        }
    }
}
