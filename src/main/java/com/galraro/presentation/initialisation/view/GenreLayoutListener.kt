/*
 * Builds wrapping rows of selectable tag pills inside the onboarding genre container, running only
 * once that container has been laid out and its width is known. Tags come from a comma-separated
 * translation and are trimmed and upper-cased. Each pill is measured and added to the current row
 * until the next pill would pass the row limit, and then a new row starts. A click toggles the
 * pill and adds or removes its tag in the activity's selectedTags, which also decides which pills
 * start out selected.
 */
package com.galraro.presentation.initialisation.view

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.presentation.common.util.DialogHelper
import kotlinx.android.synthetic.main.activity_onboarding_profile.*

class GenreLayoutListener(private val activity: OnboardingActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val spacing = activity.resources.getDimensionPixelSize(R.dimen.horizontal_row_spacing)
        // The container's width is only valid after layout, which is why this runs in
        // onGlobalLayout. For example, a width of 1000 px with a spacing of 16 px gives a row
        // limit of 952 px.
        val maxRowWidth = activity.layoutGenreContainer.width - spacing * 3
        var currentRow = DialogHelper.inflate(activity, R.layout.item_pill_row, activity.layoutGenreContainer, false) as LinearLayout
        activity.layoutGenreContainer.addView(currentRow)
        var position = 0
        var rowWidth = 0
        activity.apply {
            val tags = translations.translate(activity, "onboarding_tags")?.split(",")?.map { it.trim().toUpperCase() }
            tags?.forEach { tag ->
                val pillTextView = DialogHelper.inflate(activity, R.layout.item_pill, currentRow, false) as TextView

                // Only pills after the first get a half-spacing left margin, so the first pill
                // sits flush.
                if (position != 0) {
                    (pillTextView.layoutParams as LinearLayout.LayoutParams).setMargins(spacing / 2, 0, 0, 0)
                }

                pillTextView.setText(tag, TextView.BufferType.EDITABLE)

                if (selectedTags.contains(tag))
                    pillTextView.isSelected = true

                pillTextView.setOnClickListener {
                    if (pillTextView.isSelected) {
                        selectedTags.remove(tag)
                    } else {
                        selectedTags.add(tag)
                    }
                    pillTextView.isSelected = !pillTextView.isSelected
                }

                // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the pill's natural
                // width before it is attached to a row.
                pillTextView.measure(0, 0) //must call measure!

                // With rowWidth 900 and a pill 80 px wide, 980 > 952, so the pill opens a new row.
                // Its left margin is cleared because it now starts that row. rowWidth counts
                // measured widths only, not margins.
                if (rowWidth + pillTextView.measuredWidth > maxRowWidth) {
                    currentRow = DialogHelper.inflate(activity, R.layout.item_pill_row, activity.layoutGenreContainer, false) as LinearLayout
                    activity.layoutGenreContainer.addView(currentRow)
                    (pillTextView.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, 0)
                    rowWidth = 0
                }

                rowWidth += pillTextView.measuredWidth

                currentRow.addView(pillTextView)
                position++
            }
        }
        // Unregistering makes the rows build once; later layout passes would otherwise append
        // duplicate rows.
        activity.layoutGenreContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
