/*
 * Binds a list of package costs to rows and keeps a single choice. The first tap records the cost
 * in chosen, redraws so that row shows as selected, and calls onSelected. While chosen is set,
 * further taps do nothing. Only setError(true) clears it and accepts a new tap.
 */
package com.galraro.presentation.otp.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.data.packages.model.response.PackageCost

/** The package costs, one row each (name, price, duration); a tap chooses one, until a failure frees the choice. */
class PackageAdapter(private val context: Context, private val onSelected: (PackageCost) -> Unit) :
        RecyclerView.Adapter<PackageAdapter.Holder>() {

    private var packages: List<PackageCost> = emptyList()
    /**
     * A null value means no cost is chosen and taps are accepted.
     */
    private var chosen: PackageCost? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! throws if item_package lacks either view id.
         */
        val name: TextView = view.findViewById<TextView>(R.id.textViewPackageName)!!
        val cost: TextView = view.findViewById<TextView>(R.id.textViewPackageCost)!!
    }

    fun setPackages(packages: List<PackageCost>) {
        this.packages = packages
        // Replaces the list and rebinds every row.
        notifyDataSetChanged()
    }

    /**
     * setError(false) does nothing. setError(true) only clears the choice and does not rebind any
     * rows.
     */
    fun setError(error: Boolean) {
        if (error) chosen = null
    }

    override fun getItemCount() = packages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(context).inflate(R.layout.item_package, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cost = packages[position]
        holder.name.text = cost.name.firstOrNull()?.value
        // Formats currency, amount, duration length and the duration type in lower case, e.g.
        // "MONTH" becomes "month", into the package_cost string.
        holder.cost.text = context.getString(R.string.package_cost, cost.currency, cost.cost, cost.durationLength,
                cost.durationType.toLowerCase())
        // The selected look is decided by equals() against the chosen cost on every bind, so a
        // rebind after a choice marks the chosen row.
        holder.itemView.isSelected = cost == chosen
        holder.itemView.setOnClickListener {
            // The choice is recorded and redrawn before the callback runs, so a tap arriving
            // during the callback is already refused.
            if (chosen == null) {
                chosen = cost
                notifyDataSetChanged()
                onSelected(cost)
            }
        }
    }
}
