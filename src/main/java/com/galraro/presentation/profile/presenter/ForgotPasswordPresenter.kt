package com.galraro.presentation.profile.presenter

import com.galraro.common.AppLogger
import com.galraro.data.user.model.LoginType
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import javax.inject.Inject

/**
 * Asks the server to mail a password link for a username (the one the login screen hands on, else
 * the user's own when this device's user has one): an unknown username (404) or none says so, a refused one (400) says the
 * email is not confirmed, anything else is the unknown error.
 */
class ForgotPasswordPresenter @Inject constructor(private val userRepository: UserRepository) : BasePresenter() {

    interface ForgotPasswordView {
        fun showUsername(username: String)
        fun showUnknownError()
        fun showUsernameNotFound()
        fun showInvalidatedEmail()
        fun showLinkSent()
        fun hideError()
    }

    private lateinit var view: ForgotPasswordView

    fun attachView(view: ForgotPasswordView, username: String? = null) {
        this.view = view
        // A username handed on wins. Otherwise the stored user's first username login fills the
        // field, and with neither the field is left as it is.
        if (!username.isNullOrBlank()) view.showUsername(username)
        else if (userRepository.hasStoredUser()) {
            userRepository.get()
                    .subscribe({ user ->
                        user.logins?.firstOrNull { it.type == LoginType.USERNAME.value }?.value?.let(view::showUsername)
                    }, AppLogger::error)
                    .keep()
        }
    }

    fun requestPasswordReset(username: String) {
        // Clearing first keeps a previous error from staying beside the new result.
        view.hideError()
        // A blank username counts as not found without a server call. Others are sent trimmed, so
        // " bob " asks for "bob".
        if (username.isBlank()) {
            view.showUsernameNotFound()
            return
        }
        userRepository.requestPasswordReset(username.trim())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showLinkSent() }, { error ->
                    AppLogger.error(error)
                    // A failure that is not an HTTP error has no code and falls to the unknown
                    // error.
                    when ((error as? HttpException)?.code()) {
                        404 -> view.showUsernameNotFound()
                        400 -> view.showInvalidatedEmail()
                        else -> view.showUnknownError()
                    }
                })
                .keep()
    }
}
