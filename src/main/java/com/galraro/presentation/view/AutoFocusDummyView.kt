/*
 * Plain light gray view that can take focus in both key and touch modes, and measures to zero size
 * unless the parent imposes an exact size.
 */
package com.galraro.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.galraro.android.nada.R

class AutoFocusDummyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    init {
        setBackgroundResource(R.color.light_gray)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // resolveSize(0, spec) keeps an EXACTLY size and gives 0 for AT_MOST and UNSPECIFIED
        // specs.
        setMeasuredDimension(View.resolveSize(0, widthMeasureSpec), View.resolveSize(0, heightMeasureSpec))
    }
}
