package com.galraro.presentation.base

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A view with its own presenter: what is added to lifecycleComponents follows the screen's
 * lifecycle, which the screen hands over through a ViewAwareHandler.
 */
abstract class BaseView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val lifecycleComponents: MutableList<LifecycleHandler> = mutableListOf()

    /** The arguments its page gave it (ViewPagerAdapter.Page.args), if it is a page. */
    var arguments: Bundle? = null

    /**
     * No onResume or onPause: a view follows only start, stop and destroy.
     */
    open fun onStart() = lifecycleComponents.forEach { it.onStart() }

    open fun onStop() = lifecycleComponents.forEach { it.onStop() }

    open fun onDestroy() = lifecycleComponents.forEach { it.onDestroy() }
}

/** Hands the screen's lifecycle to a BaseView. */
class ViewAwareHandler(private val view: BaseView) : LifecycleHandler {
    /**
     * Resume and pause keep the empty defaults, since BaseView has no such steps.
     */
    override fun onStart() = view.onStart()
    override fun onStop() = view.onStop()
    override fun onDestroy() = view.onDestroy()
}
