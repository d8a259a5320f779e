/*
 * Image view whose measured height follows the parent's width, scaled by the drawable's intrinsic
 * aspect ratio, and falls back to the parent's height size when there is no usable drawable.
 */
package com.galraro.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class AspectRatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    init {
        adjustViewBounds = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Integer division truncates: a 300 px width with a 200×100 drawable gives (300 × 100) /
        // 200 = 150 px.
        val height = if (drawable != null && drawable.intrinsicWidth > 0) {
            (width * drawable.intrinsicHeight) / drawable.intrinsicWidth
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        setMeasuredDimension(width, height)
    }
}
