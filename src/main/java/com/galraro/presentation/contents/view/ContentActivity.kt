/*
 * Shows one content page full screen. onCreate inflates the layout, injects the analytics tracker,
 * makes the toolbar the action bar with an up arrow, and gives contentView a listener. When
 * contentView reports a loaded page, the listener sets the screen title from it, restyles the
 * toolbar, keeps the page in content and tracks it. Resumes after the first track the kept page
 * again, and the up arrow finishes the screen.
 */
package com.galraro.presentation.contents.view

import android.os.Bundle
import android.view.MenuItem
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.common.AnalyticsTracker
import com.galraro.data.page.model.Content
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.base.ViewAwareHandler
import com.galraro.presentation.common.ContentLoadedListener
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.common.extensions.translate
import kotlinx.android.synthetic.main.activity_content.*
import javax.inject.Inject

class ContentActivity : BaseActivity() {

    /**
     * Null until contentView first reports a loaded page. Each later load, such as a contents
     * route opened in place, replaces it.
     */
    var content: Content? = null
    @Inject lateinit var analytics: AnalyticsTracker

    /**
     * Skips tracking on the first resume, because the content loaded listener
     * already tracks the initial load.
     */
    private var skipNextResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        (applicationContext as TunedApplication).applicationComponent.inject(this)

        setSupportActionBar(toolbar)
        ViewUtils.styleToolbar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        contentView.contentLoadedListener = object : ContentLoadedListener {
            override fun onContentLoaded(content: Content) {
                title = content.title.translate(this@ContentActivity)
                ViewUtils.styleToolbar(toolbar)
                this@ContentActivity.content = content
                analytics.trackContent(content)
            }
        }

        lifecycleHandlers.add(ActivityAwareHandler(this))
        lifecycleHandlers.add(ViewAwareHandler(contentView))
    }

    override fun onResume() {
        super.onResume()
        if (!skipNextResume) {
            // Resumes after the first, such as a return from a screen opened from this page, track
            // the kept page again. If no page has loaded yet, nothing is tracked.
            content?.let { analytics.trackContent(it) }
        } else {
            skipNextResume = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow closes this screen and lets any exit transition run, instead of
            // navigating to a parent screen.
            android.support.v4.app.ActivityCompat.finishAfterTransition(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
