package com.galraro.presentation.common

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/** A bottom sheet's behaviour whose callback is told only the slide offset and the new state. */
class TunedBottomSheetBehaviour<V : View> : BottomSheetBehavior<V> {

    /**
     * The (Context, AttributeSet) constructor is the one a layout's behavior attribute uses.
     */
    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    abstract class Callback {
        abstract fun onSlide(slideOffset: Float)
        abstract fun onStateChanged(newState: Int)
    }

    /**
     * The sheet view is not passed on; each call replaces the callback set earlier.
     */
    fun setCallback(callback: Callback) = setBottomSheetCallback(object : BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) = callback.onStateChanged(newState)
        override fun onSlide(bottomSheet: View, slideOffset: Float) = callback.onSlide(slideOffset)
    })

    companion object {
        /** The behaviour of a view in a CoordinatorLayout; its layout must name this class. */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): TunedBottomSheetBehaviour<V> =
                (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as TunedBottomSheetBehaviour<V>
    }
}
