package com.galraro.presentation.mydownloads.presenter

import android.content.Context
import android.net.ConnectivityManager
import com.galraro.application.config.AppConfig
import com.galraro.data.PreferenceStore
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import com.galraro.service.sync.controller.SyncController
import javax.inject.Inject

/**
 * The downloads screen's offline mode. The screen is offline when the user chose to go offline or
 * when it opened without a network (the splash sends a known user here then); offline, home-up is
 * off and the button offers to go online, or says there is no network. Online, the button offers
 * to go offline when something is held offline. An offline mode older than the user's maximum
 * offline duration asks the user to go online. Going online from the task's root starts the app
 * anew from the splash.
 */
class MyDownloadsPresenter @Inject constructor(
        private val context: Context,
        private val userRepository: UserRepository,
        private val syncController: SyncController,
        private val config: AppConfig
) : BasePresenter() {

    interface View {
        fun setHomeUpEnabled(enabled: Boolean)
        fun showGoOfflineButton()
        fun showGoOnlineButton()
        fun showNoNetworkButton()
        fun showForceOnlineDialog()
        fun hideOfflineButton()
        fun dimOfflineButton()
        fun showAdDialog()
    }

    interface Navigator {
        fun navigateToSplash()
    }

    /**
     * Offline state lives in its own preferences file, so it survives the screen and app restarts
     * until going online removes it.
     */
    private val preferences = PreferenceStore(context, "${context.packageName}_offline")
    private lateinit var view: View
    private lateinit var navigator: Navigator

    fun attach(view: View, navigator: Navigator) {
        this.view = view
        this.navigator = navigator
        // Opening without a network starts offline mode, but an existing timestamp is kept, so
        // repeated visits never reset the clock toward the maximum duration.
        if (!isOnline() && !preferences.contains(KEY_OFFLINE_SINCE)) preferences.put(KEY_OFFLINE_SINCE, System.currentTimeMillis())
        update()
    }

    fun onConnectivityChanged() = update()

    fun goOffline() {
        preferences.put(KEY_OFFLINE_SINCE, System.currentTimeMillis())
        if (config.requiresAdMob()) view.showAdDialog()
        update()
    }

    fun goOnline(isTaskRoot: Boolean) {
        preferences.remove(KEY_OFFLINE_SINCE)
        // From the task's root there is no screen below to return to, so the app restarts from the
        // splash; otherwise the screen just switches to online.
        if (isTaskRoot) navigator.navigateToSplash() else update()
    }

    /**
     * Order matters: the duration check comes before the network check, so an expired offline mode
     * forces the dialog even with no network.
     */
    private fun update() {
        val offlineSince = preferences.get<Long>(KEY_OFFLINE_SINCE)
        view.setHomeUpEnabled(offlineSince == null)
        when {
            offlineSince == null ->
                if (syncController.syncedProducts().isEmpty()) view.hideOfflineButton() else view.showGoOfflineButton()
            // The maximum must be in milliseconds. E.g. with 3,600,000, offline for 3,600,001 ms
            // shows the dialog; exactly 3,600,000 does not.
            System.currentTimeMillis() - offlineSince > userRepository.getSettings().offlineMaximumDuration ->
                view.showForceOnlineDialog()
            isOnline() -> view.showGoOnlineButton()
            else -> {
                view.showNoNetworkButton()
                view.dimOfflineButton()
            }
        }
    }

    /**
     * No active network (null) counts as offline.
     */
    @Suppress("DEPRECATION")
    private fun isOnline() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true

    private companion object {
        const val KEY_OFFLINE_SINCE = "offline_since"
    }
}
