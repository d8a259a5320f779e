package com.galraro.presentation.initialisation.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.galraro.android.nada.R

/** The ages to choose from in a row; the chosen one shows selected and is handed to onSelect. */
class AgeAdapter(private val onSelect: (Int) -> Unit) : RecyclerView.Adapter<AgeAdapter.Holder>() {

    /**
     * Ages run from 13 to 65. A position indexes this list, so position 0 is age 13.
     */
    val items: List<Int> = (13..65).toList()
    private var selected = -1

    class Holder(val label: TextView) : RecyclerView.ViewHolder(label)

    /** Selects the item at that position (-1 selects none). */
    fun select(position: Int) {
        selected = position
        /**
         * Positions outside the list, -1 included, select none and do not call onSelect.
         */
        if (position in items.indices) onSelect(items[position])
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_pill, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.label.text = items[position].toString()
        holder.label.isSelected = position == selected
        holder.label.setOnClickListener {
            // adapterPosition is used because rows may have moved since binding. It can be
            // RecyclerView.NO_POSITION (-1), which selects none.
            select(holder.adapterPosition)
            // Every row is redrawn so the earlier selection clears.
            notifyDataSetChanged()
        }
    }
}
