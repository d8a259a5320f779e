/*
 * One-pixel-high line in the separator color that takes its width from the measure spec it
 * receives.
 */
package com.galraro.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.galraro.android.nada.R

class HorizontalSeparator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : android.view.View(context, attrs) {

    init {
        setBackgroundResource(R.color.line_separator)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // resolveSize(1, spec) gives 1 for UNSPECIFIED, at most 1 for AT_MOST, and the exact size
        // for EXACTLY.
        setMeasuredDimension(widthMeasureSpec, View.resolveSize(1, heightMeasureSpec))
    }
}
