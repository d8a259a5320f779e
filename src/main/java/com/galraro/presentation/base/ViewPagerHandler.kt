package com.galraro.presentation.base

import android.support.design.widget.TabLayout
import com.galraro.presentation.common.ViewPagerAdapter

/** Hands the screen's lifecycle to the pages of a ViewPagerAdapter that are BaseViews; tabs stay with the pager. */
class ViewPagerHandler(private val adapter: ViewPagerAdapter, private val tabs: TabLayout) : LifecycleHandler {
    /**
     * Only pages made so far are told; the adapter starts a page itself when it makes it.
     */
    override fun onStart() = adapter.createdPages().forEach { it.onStart() }
    override fun onStop() = adapter.createdPages().forEach { it.onStop() }
    override fun onDestroy() = adapter.createdPages().forEach { it.onDestroy() }
}
