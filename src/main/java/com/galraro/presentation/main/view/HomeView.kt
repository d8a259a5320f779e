/*
 * Builds the home tab from the view_home layout: after inflating it, the content child and the
 * feed child are looked up, each is handed its arguments bundle, and both are registered as
 * lifecycle components of this view.
 */
package com.galraro.presentation.main.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import com.galraro.android.nada.R
import com.galraro.presentation.base.BaseView
import com.galraro.presentation.base.ViewAwareHandler
import com.galraro.presentation.common.extensions.inflate
import com.galraro.presentation.contents.view.ContentView
import com.galraro.presentation.feed.view.ActivityFeedView

/** The home tab: the home content page above the user's own activity feed. */
class HomeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseView(context, attrs) {

    init {
        inflate(R.layout.view_home)
        // The !! makes construction throw if view_home lacks either id.
        val content = findViewById<ContentView>(R.id.homeContentView)!!
        val feed = findViewById<ActivityFeedView>(R.id.activityFeedView)!!
        content.isNested = false
        // The content child gets the key "home"; the feed child gets the id "me" and a flag to
        // show its header.
        content.arguments = Bundle().apply { putString("content_key", "home") }
        feed.arguments = Bundle().apply { putString("feed_id", "me"); putBoolean("show_header", true) }
        lifecycleComponents += ViewAwareHandler(content)
        lifecycleComponents += ViewAwareHandler(feed)
    }
}
