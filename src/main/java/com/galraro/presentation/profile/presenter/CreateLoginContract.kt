package com.galraro.presentation.profile.presenter

import android.util.Patterns
import com.galraro.common.AppLogger
import com.galraro.data.user.model.LoginType
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import javax.inject.Inject

/**
 * Gives this device's user a username login: the username (2 to 30 letters or digits, checked
 * with the server as it is typed), a password of 6 or more and an email, which goes to the
 * user's details once the login is made; then the stored user is the server's again and the
 * screen goes back up.
 */
class CreateLoginContract @Inject constructor(private val userRepository: UserRepository) : BasePresenter() {

    interface Navigator {
        fun navigateUp()
    }

    interface CreateLoginView {
        fun showLoading()
        fun showSuccess()
        fun showError()
        fun showUsernameChecking()
        fun showUsernameUnavailable()
        fun showUsernameAvailable()
        fun showUsernameInvalid()
        fun showPasswordInvalid()
        fun showEmailInvalid()
    }

    private lateinit var navigator: Navigator
    private lateinit var view: CreateLoginView

    fun attach(navigator: Navigator, view: CreateLoginView) {
        this.navigator = navigator
        this.view = view
    }

    /**
     * Every failure except a 404 shows the name as unavailable, so an error never offers a name
     * the server did not clear.
     */
    fun checkUsername(username: String) {
        // Names outside the pattern are refused locally and never sent, so "a" or "ab_c" makes no
        // request.
        if (!username.matches(USERNAME)) return view.showUsernameInvalid()
        view.showUsernameChecking()
        // The server tells a taken username ({"Value": true}); a free one is not found (404).
        userRepository.checkUsernameAvailable(username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ taken -> if (taken) view.showUsernameUnavailable() else view.showUsernameAvailable() }, { error ->
                    if ((error as? HttpException)?.code() == 404) view.showUsernameAvailable() else view.showUsernameUnavailable()
                })
                .keep()
    }

    fun createLogin(username: String, password: String, email: String) {
        // All three checks are made before returning, so each invalid field is marked at once.
        val usernameValid = username.matches(USERNAME)
        val passwordValid = password.length >= ChangePasswordPresenter.MIN_PASSWORD_LENGTH
        val emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        if (!usernameValid) view.showUsernameInvalid()
        if (!passwordValid) view.showPasswordInvalid()
        if (!emailValid) view.showEmailInvalid()
        if (!usernameValid || !passwordValid || !emailValid) return
        view.showLoading()
        // The email is sent only after the login is made. A failure in either step is the one
        // error, and a login made before a failed email update stays made.
        userRepository.addLogin(username, password, LoginType.USERNAME)
                .flatMap { userRepository.updateUserDetails(null, null, null, email, null, null, null, null, null) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showSuccess()
                    navigator.navigateUp()
                }, { error ->
                    AppLogger.error(error)
                    view.showError()
                })
                .keep()
    }

    companion object {
        /**
         * matches() needs the whole string to fit: 2 to 30 characters, each a letter or digit.
         * "ab1" passes; "a" and "ab c" fail.
         */
        private val USERNAME = Regex("\\p{Alnum}{2,30}")
    }
}
