package com.galraro.presentation.otp.presenter

import com.galraro.common.AppLogger
import com.galraro.domain.repository.UserRepository
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The language step before mobile registration: a chosen language is shown at once and kept on
 * the user at the server (the splash sends a user without one back here); Next goes on to the
 * registration, the terms link opens the privacy policy.
 */
class LanguageSelectionPresenter @Inject constructor(private val userRepository: UserRepository) {

    interface LanguageSelectionView {
        fun changeLanguage(language: String)
    }

    interface LanguageSelectionNavigator {
        fun openPrivacyPolicy()
        fun navigateToMobileRegister()
    }

    private lateinit var navigator: LanguageSelectionNavigator
    private lateinit var view: LanguageSelectionView

    fun attach(navigator: LanguageSelectionNavigator, view: LanguageSelectionView) {
        this.navigator = navigator
        this.view = view
    }

    fun onNextClicked() = navigator.navigateToMobileRegister()

    fun onTermsAndConditionsClicked() = navigator.openPrivacyPolicy()

    fun onLanguageSelected(code: String) {
        // Only the last argument, the language code, is sent. The call is fire-and-forget: a
        // failure is only logged, and nothing disposes it when the screen goes.
        userRepository.updateUserDetails(null, null, null, null, null, null, null, null, code)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { AppLogger.error(it) })
        // Shown at once, without waiting for the server's answer.
        view.changeLanguage(code)
    }
}
