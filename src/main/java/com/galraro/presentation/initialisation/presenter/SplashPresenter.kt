package com.galraro.presentation.initialisation.presenter

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.galraro.application.config.AppConfig
import com.galraro.common.AppLogger
import com.galraro.data.device.DeviceProvider
import com.galraro.data.user.model.LoginType
import com.galraro.data.user.model.User
import com.galraro.data.user.model.UserAccountType
import com.galraro.domain.authentication.AuthenticationManager
import com.galraro.domain.repository.ConfigRepository
import com.galraro.domain.repository.MessagingTokenRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import com.galraro.presentation.common.helpers.UseCaseRunner
import com.galraro.service.music.domain.MessagingTokenUseCase
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.io.IOException
import javax.inject.Inject

/**
 * The start of the Kotlin app. Offline, a known user goes to the downloads and anyone else sees
 * the no-network dialog. Online, an app older than the server's current version is offered the
 * update first; then this device's user is registered and signed in (with the device account),
 * brought up to date from the server, given the messaging token kept before, and sent on with the
 * link it came with: a multi-language app's unregistered user (or one without a language) to the
 * next registration screen, a user who has not told gender and age to onboarding, anyone else to
 * the landing screen. A user whose device sign-in is refused but who has another login goes to
 * the login screen. A failed request shows the no-network dialog when the server cannot be
 * reached, the unknown-error dialog otherwise; both retry. The screen opens only once the
 * deferred-link lookup (if one runs) and the brand animation (if the app has one) are over.
 */
class SplashPresenter @Inject constructor(
        private val context: Context,
        private val config: AppConfig,
        private val configRepository: ConfigRepository,
        private val userRepository: UserRepository,
        private val authentication: AuthenticationManager,
        private val deviceProvider: DeviceProvider,
        private val tokenRepository: MessagingTokenRepository,
        private val messagingToken: MessagingTokenUseCase
) : BasePresenter() {

    interface SplashView {
        fun showInfoDialog()
        fun showUpdateDialog()
        fun showPromotion(url: String)
        fun showUnknownErrorDialog()
        fun showNoNetworkDialog()
        fun animateSplashOut(shouldNavigate: Boolean)
    }

    interface SplashNavigator {
        fun openLanding(uri: Uri?)
        fun openOnboarding(uri: Uri?)
        fun openLogin(accountType: UserAccountType, uri: Uri?)
        fun openNextScreen()
        fun openDownloads()
    }

    private lateinit var view: SplashView
    private lateinit var navigator: SplashNavigator

    private var deepLink: Uri? = null
    /**
     * This is true while a start without a link waits for a possible deferred one. Navigation
     * holds until handleDeepLink or onNoDeepLink clears it.
     */
    private var awaitingDeferredLink = false
    /**
     * This is true while a request is out, and start returns at once while it is set.
     */
    private var running = false
    private var updateUrl: String? = null
    /** The screen chosen, waiting for the deferred link or the animation. */
    private var destination: ((Uri?) -> Unit)? = null

    fun attach(view: SplashView, navigator: SplashNavigator) {
        this.view = view
        this.navigator = navigator
    }

    fun handleDeepLink(uri: Uri?) {
        deepLink = uri
        // A link that comes during that wait completes it, so navigation can go ahead. Any other
        // link starts the flow itself.
        if (awaitingDeferredLink) {
            awaitingDeferredLink = false
            navigateWhenReady()
        } else {
            start()
        }
    }

    fun onStartupWithoutDeepLink() {
        awaitingDeferredLink = true
        start()
    }

    fun onNoDeepLink() {
        awaitingDeferredLink = false
        navigateWhenReady()
    }

    fun onRetry() = start()

    fun onUpdateConfirmed() {
        updateUrl?.let {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the browser.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Declining the update goes on to sign-in as if the version were current.
     */
    fun onUpdateDismissed() = signIn()

    fun onPromotionDismissed() = navigateWhenReady()

    fun onSplashAnimationEnd() = navigate()

    private fun start() {
        if (running) return
        // A retry drops any screen an earlier run chose.
        destination = null
        // Offline there is no version check or sign-in. running stays false, so a retry can start
        // again.
        if (!isOnline()) {
            if (userRepository.hasStoredUser()) navigator.openDownloads() else view.showNoNetworkDialog()
            return
        }
        running = true
        configRepository.checkVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ version ->
                    running = false
                    // Only an app older than the server's version sees the dialog. An equal or
                    // newer one signs in.
                    if (isOlder(deviceProvider.appVersion(), version.currentVersion)) {
                        updateUrl = version.updateURL
                        view.showUpdateDialog()
                    } else {
                        signIn()
                    }
                }, ::fail)
                .keep()
    }

    private fun signIn() {
        // This is set again because sign-in can also start from the dismissed update dialog, when
        // running is false.
        running = true
        val device = deviceProvider.device()
        // The order matters. The device is registered first, then a token is made sure of, and
        // only then is the user fetched with get(true).
        userRepository.registerDevice(device, LoginType.DEVICE)
                .flatMap { user -> validToken(user, device.id, device.token) }
                .flatMap { userRepository.get(true) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    running = false
                    // The kept token is sent only after a user is signed in.
                    sendKeptToken()
                    choose(user)
                }, { error ->
                    val otherLogin = (error as? LoginRefused)?.otherLogin
                    // A refused sign-in with another login goes to login. Without one it goes to
                    // fail, which shows the unknown-error dialog because LoginRefused is not an
                    // IOException.
                    if (otherLogin != null) {
                        running = false
                        destination = { uri -> navigator.openLogin(otherLogin, uri) }
                        navigateWhenReady()
                    } else {
                        fail(error)
                    }
                })
                .keep()
    }

    /** The messaging token kept while no user was signed in goes to the server for this device. */
    private fun sendKeptToken() = UseCaseRunner.run(tokenRepository.getCachedToken()
            .flatMap { token -> token.orNull()?.let { messagingToken.execute(it) } ?: Single.just("") })

    /** A held token, or a new one for the device account; a refused refresh falls back to that too. */
    private fun validToken(user: User, uniqueId: String, password: String): Single<User> =
            authentication.getValidToken(false)
                    .onErrorResumeNext { error ->
                        if (error is HttpException && error.code() == 400) Single.just(com.galraro.common.Optional.empty())
                        else Single.error(error)
                    }
                    .flatMap { token ->
                        if (token.isPresent()) Single.just(user) else deviceLogin(user, uniqueId, password)
                    }

    private fun deviceLogin(user: User, uniqueId: String, password: String): Single<User> {
        // The device login's value is the username for the unique-id sign-in. A user without one
        // is refused at once, with any other login they have.
        val username = user.logins?.firstOrNull { it.type == LoginType.DEVICE.value }?.value
                ?: return Single.error(LoginRefused(otherLogin(user)))
        // A 400 answer becomes a refusal. Other errors pass on to fail unchanged.
        return authentication.loginWithUniqueId(uniqueId, username, password)
                .map { user }
                .onErrorResumeNext { error ->
                    if (error is HttpException && error.code() == 400) Single.error(LoginRefused(otherLogin(user)))
                    else Single.error(error)
                }
    }

    /**
     * This is the first login whose type matches a known account type other than the device one.
     * It is null when there is none, and then the error dialog shows instead of login.
     */
    private fun otherLogin(user: User): UserAccountType? =
            user.logins?.mapNotNull { login -> UserAccountType.values().firstOrNull { it.description == login.type } }
                    ?.firstOrNull { it != UserAccountType.ACCOUNT_DEVICE }

    private fun choose(user: User) {
        destination = when {
            // The cases are tried in order, so a missing language wins over onboarding.
            // openNextScreen takes no link, so the deep link is not passed on there.
            config.isMultiLanguage() && (!config.isRegistered() || user.language.isNullOrEmpty()) -> { _ -> navigator.openNextScreen() }
            // A missing gender alone sends the user to onboarding.
            user.gender.isNullOrEmpty() -> { uri -> navigator.openOnboarding(uri) }
            else -> { uri -> navigator.openLanding(uri) }
        }
        navigateWhenReady()
    }

    private fun navigateWhenReady() {
        // This needs both a chosen screen and the end of any deferred-link lookup. Whichever comes
        // second navigates.
        if (destination == null || awaitingDeferredLink) return
        // With a brand splash, navigate runs from onSplashAnimationEnd once the animation ends.
        if (config.hasBrandSplash()) view.animateSplashOut(true) else navigate()
    }

    private fun navigate() {
        val open = destination ?: return
        // destination is cleared before opening, so a later call opens nothing.
        destination = null
        open(deepLink)
    }

    private fun fail(error: Throwable) {
        running = false
        AppLogger.error(error)
        // Only an IOException shows the no-network dialog. HTTP errors and everything else show
        // the unknown-error dialog.
        if (error is IOException) view.showNoNetworkDialog() else view.showUnknownErrorDialog()
    }

    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as offline.
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    /** The device sign-in was refused; otherLogin is the user's other way in, if any. */
    private class LoginRefused(val otherLogin: UserAccountType?) : Exception("device sign-in refused")

    companion object {
        /** Compares dotted versions number by number: "1.2.9" is older than "1.10.0". */
        fun isOlder(version: String, than: String): Boolean {
            // A part that is not a number counts as 0, and so does a missing part. So "1.2" equals
            // "1.2.0" and is not older.
            val a = version.split('.').map { it.toIntOrNull() ?: 0 }
            val b = than.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x < y
            }
            // Equal versions are not older.
            return false
        }
    }
}
