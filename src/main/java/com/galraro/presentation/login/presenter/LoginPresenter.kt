/*
 * Turns the login screen's input into a sign-in request through AuthenticationManager and opens
 * the landing screen on success. attach sets the views and, for a stored user, fills in the
 * username from that user's USERNAME login. Password, Facebook and Twitter sign-ins all go through
 * signIn, each with its own error display, and each sends this device's id. SDK callbacks that
 * carry no token only show a message.
 */
package com.galraro.presentation.login.presenter

import com.facebook.AccessToken
import com.galraro.common.AppLogger
import com.galraro.data.authentication.model.AuthenticationToken
import com.galraro.data.device.DeviceProvider
import com.galraro.data.user.model.LoginType
import com.galraro.domain.authentication.AuthenticationManager
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import com.twitter.sdk.android.core.TwitterSession
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Signing in with a username and password, or with a Facebook or Twitter token, for this device;
 * a token from the server opens the landing screen. A user already on this device signs in again
 * (refresh mode), with their username filled in.
 */
class LoginPresenter @Inject constructor(
        private val authentication: AuthenticationManager,
        private val userRepository: UserRepository,
        private val deviceProvider: DeviceProvider
) : BasePresenter() {

    interface LoginView {
        fun setRefreshMode(isRefresh: Boolean)
        fun showUsername(username: String)
        fun showLoading()
        fun showLoginError()
        fun showFacebookError()
        fun showFacebookCancelled()
        fun showTwitterError()
    }

    interface LoginNavigation {
        fun navigateToLanding()
        fun navigateToForgotPassword()
    }

    private lateinit var view: LoginView
    private lateinit var navigation: LoginNavigation

    /**
     * Must run before any other method, since view and navigation are lateinit.
     */
    fun attach(view: LoginView, navigation: LoginNavigation) {
        this.view = view
        this.navigation = navigation
        val known = userRepository.hasStoredUser()
        view.setRefreshMode(known)
        if (known) {
            // Only a login of type USERNAME fills the field; a user without one leaves it empty.
            userRepository.get()
                    .subscribe({ user ->
                        user.logins?.firstOrNull { it.type == LoginType.USERNAME.value }?.value?.let(view::showUsername)
                    }, AppLogger::error)
                    .keep()
        }
    }

    fun login(username: String, password: String) {
        // Loading shows first, so with a blank field the error is shown after it and no request is
        // sent.
        view.showLoading()
        if (username.isBlank() || password.isBlank()) {
            view.showLoginError()
            return
        }
        // This device's id goes with the typed credentials.
        signIn(authentication.loginWithUniqueId(deviceProvider.device().id, username, password), view::showLoginError)
    }

    fun forgotPassword() = navigation.navigateToForgotPassword()

    fun onFacebookCancelled() = view.showFacebookCancelled()

    fun onFacebookError() = view.showFacebookError()

    /**
     * secret is passed on as given; the Twitter path sends the session's token secret in the same
     * place.
     */
    fun loginWithFacebook(token: AccessToken, secret: String) = signIn(
            authentication.loginWithSocial("facebook", token.token, deviceProvider.device().id, secret), view::showFacebookError)

    fun onTwitterSuccess(session: TwitterSession) = signIn(authentication.loginWithSocial("twitter",
            session.authToken.token, deviceProvider.device().id, session.authToken.secret), view::showTwitterError)

    fun onTwitterError() = view.showTwitterError()

    /**
     * The returned token is not used here: success only navigates, and errors are logged and then
     * shown through the caller's error display.
     */
    private fun signIn(login: Single<AuthenticationToken>, showError: () -> Unit) {
        login.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ navigation.navigateToLanding() }, {
                    AppLogger.error(it)
                    showError()
                })
                .keep()
    }
}
