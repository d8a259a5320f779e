/*
 * Hosts the downloads screen: a tabbed pager of albums, mixes and, when the config allows,
 * playlists, plus one button that the presenter can set up for going offline, going online or
 * having no network. In onCreate the toolbar is set up, dependencies are injected, and the
 * presenter is attached as both view and navigator, so it drives the screen by calling the show,
 * hide, dim and navigate methods. Connectivity broadcasts are received only between onResume and
 * onPause and are passed on to the presenter. Each tab selection and each resume report the
 * current tab to analytics. The homeUpEnabled flag set by the presenter also decides whether back
 * may leave the screen.
 */
package com.galraro.presentation.mydownloads.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.application.config.AppConfig
import com.galraro.common.AnalyticsTracker
import com.galraro.presentation.advertising.dialog.AdDialog
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.ViewPagerAdapter
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.initialisation.view.SplashActivity
import com.galraro.presentation.mydownloads.presenter.MyDownloadsPresenter
import kotlinx.android.synthetic.main.activity_my_downloads.*
import javax.inject.Inject

class MyDownloadsActivity : BaseActivity(), MyDownloadsPresenter.View, MyDownloadsPresenter.Navigator {

    companion object

    // No setter is made for it, but beside the companion object the compiler's check sees one that clashes with setHomeUpEnabled.
    @set:JvmName("homeUpEnabled")
    private var homeUpEnabled: Boolean = true
    @Inject lateinit var presenter: MyDownloadsPresenter
    @Inject lateinit var analytics: AnalyticsTracker
    @Inject lateinit var config: AppConfig
    lateinit var viewPagerAdapter: ViewPagerAdapter
    /**
     * Made once with the activity, but only registered while resumed, so connectivity changes
     * during pause never reach the presenter.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Notify the presenter of the connectivity change
            presenter.onConnectivityChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_downloads)
        // Set up the toolbar first: the presenter shows home-up on it as soon as it is attached
        setSupportActionBar(toolbar)
        ViewUtils.setupToolbar(toolbar)
        (applicationContext as TunedApplication)
            .createInstanceComponent()
            .inject(this)

        // Must come after inject, because presenter is lateinit and reading it earlier throws
        // UninitializedPropertyAccessException.
        presenter.attach(view = this, navigator = this)

        // Set up the adapter
        viewPagerAdapter = ViewPagerAdapter(this)
        val pages = mutableListOf(
                ViewPagerAdapter.Page(getString(R.string.page_albums_title), AlbumsFragment::class),
                ViewPagerAdapter.Page(getString(R.string.page_mixes_title), MixesFragment::class),
                ViewPagerAdapter.Page(getString(R.string.page_playlists_title), PlaylistsFragment::class)
        )

        // Remove the last (playlists) if they aren't supported
        if (!config.isPlaylistsEnabled()) {
            // With playlists removed only two pages remain, so the selected tab position is only
            // ever 0 or 1.
            pages.removeAt(pages.lastIndex)
        }

        viewPagerAdapter.pages = pages
        viewpager.adapter = viewPagerAdapter
        tabs.setupWithViewPager(viewpager)

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Track the newly selected tab
                trackSelectedTab()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Hide the keyboard
                ViewUtils.hideKeyboard(currentFocus ?: return)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Ignore
            }
        })

        lifecycleHandlers.add(ActionItem(presenter))
        lifecycleHandlers.add(ActivityAwareHandler(this))
    }

    override fun onResume() {
        super.onResume()

        // Register a receiver for connectivity changes
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Reports the tab again on every resume, not just on changes, so returning to the screen
        // counts as a view of the current tab.
        trackSelectedTab()
    }

    override fun onPause() {

        // Unregister the connectivity receiver
        unregisterReceiver(connectivityReceiver)
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Home
            android.R.id.home -> onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }

        return true
    }

    private fun trackSelectedTab() {
        // Track the selected tab
        when (tabs.selectedTabPosition) {
            0 -> analytics.trackAlbumsTab()
            1 -> analytics.trackMixesTab()
            2 -> analytics.trackPlaylistsTab()
        }
    }

    override fun setHomeUpEnabled(enabled: Boolean) {
        homeUpEnabled = enabled
        // If there is no action bar, only the field changes, but onBackPressed still reads it.
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    override fun showGoOfflineButton() {
        buttonOffline.text = getString(R.string.go_offline_button)
        buttonOffline.setOnClickListener { presenter.goOffline() }
    }

    override fun showGoOnlineButton() {
        buttonOffline.text = getString(R.string.go_online_button)
        // isTaskRoot tells the presenter whether this activity is the bottom of its task.
        buttonOffline.setOnClickListener { presenter.goOnline(isTaskRoot) }
    }

    override fun showNoNetworkButton() {
        buttonOffline.text = getString(R.string.no_network_button)
        // Replaces any earlier go-offline or go-online listener, so tapping the button now does
        // nothing.
        buttonOffline.setOnClickListener { /*Empty*/ }
    }

    override fun showForceOnlineDialog() {
        DialogHelper.showDialog(this) {
            setTitle(R.string.force_online_title)
            setMessage(R.string.force_online_message)
            setPositiveButton(R.string.go_online_button, { _, _ -> presenter.goOnline(isTaskRoot) })
            // The dialog cannot be dismissed, so the positive button is the only way out.
            setCancelable(false)
        }
    }

    override fun hideOfflineButton() { buttonOffline.visibility = View.GONE }

    override fun dimOfflineButton() { buttonOffline.alpha = 0.5f }

    override fun showAdDialog() {
        AdDialog(this).show()
    }

    override fun navigateToSplash() {
        DialogHelper.startActivity(this, SplashActivity::class ) {
            SplashActivity.isHandled = true
            // NEW_TASK together with CLEAR_TASK removes this task's activities, so the splash
            // becomes the new root and back cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

    override fun onBackPressed() {
        // For example, with home-up disabled and other activities below this one, back shows a
        // toast and the screen stays open; as task root it closes as usual.
        if (homeUpEnabled || isTaskRoot) {
            // Do default action
            super.onBackPressed()
        } else {
            // Show the offline back message
            Toast.makeText(this, R.string.offline_back_message, Toast.LENGTH_SHORT).show()
        }
    }
}
