package com.galraro.presentation.initialisation.presenter

import com.galraro.application.config.AppConfig
import com.galraro.common.AppLogger
import com.galraro.data.user.model.ContentLanguage
import com.galraro.data.user.model.Gender
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import javax.inject.Inject

/**
 * The first questions: gender, age and favourite genres (and, in a multi-language app, the content
 * languages) are saved on the user at the server, then the landing screen opens; skip opens it
 * without saving. A failed save shows the error and stays.
 */
class OnboardingPresenter @Inject constructor(
        private val userRepository: UserRepository,
        private val config: AppConfig
) : BasePresenter() {

    interface OnboardingView {
        fun applyLanguage(language: String)
        fun showLoading()
        fun showError()
        fun showLanguages(languages: List<ContentLanguage>)
        fun hideLanguages()
    }

    interface OnboardingNavigator {
        fun navigateToLanding()
    }

    private lateinit var view: OnboardingView
    private lateinit var navigator: OnboardingNavigator

    fun attach(view: OnboardingView, navigator: OnboardingNavigator) {
        this.view = view
        this.navigator = navigator
        // A single-language app never asks for languages.
        if (!config.isMultiLanguage()) {
            view.hideLanguages()
            return
        }
        // An empty list or a failed request hides the question rather than showing it empty.
        userRepository.getContentLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (it.isEmpty()) view.hideLanguages() else view.showLanguages(it) }, {
                    AppLogger.error(it)
                    view.hideLanguages()
                })
                .keep()
    }

    /** The age is sent as the year of birth it means (UserManager keeps the age the server takes). */
    fun submit(gender: Gender, age: Int?, tags: List<String>, languages: List<ContentLanguage>) {
        view.showLoading()
        // The age becomes a birth year counted from the current calendar year. With current year
        // Y, age 30 is sent as the string for Y − 30. No age sends null.
        val birthYear = age?.let { (Calendar.getInstance().get(Calendar.YEAR) - it).toString() }
        // UNSPECIFIED is sent as null, so no gender is set.
        val chosenGender = if (gender == Gender.UNSPECIFIED) null else gender
        // Languages are saved only after the details succeed, and only when some were chosen.
        // Either step failing shows the error and stays on the screen.
        userRepository.updateUserDetails(null, null, null, null, chosenGender, birthYear, tags, null, null)
                .flatMap { user ->
                    if (languages.isEmpty()) Single.just(user)
                    else userRepository.updateContentLanguages(languages.map { it.code }).map { user }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ navigator.navigateToLanding() }, {
                    AppLogger.error(it)
                    view.showError()
                })
                .keep()
    }

    /**
     * Nothing is saved.
     */
    fun skip() = navigator.navigateToLanding()

    fun selectLanguage(code: String) = view.applyLanguage(code)
}
