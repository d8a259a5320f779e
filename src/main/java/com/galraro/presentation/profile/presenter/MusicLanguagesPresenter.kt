/*
 * Loads every content language together with the user and flags each language as selected when one
 * of the user's codes matches it. The flagged list is kept for later. saveLanguages sends the
 * chosen codes. On success it flags the kept list again against those codes and gives it to the
 * view to refresh. attachView must run first, since it sets the view and fills the list that
 * saving marks.
 */
package com.galraro.presentation.profile.presenter

import com.galraro.common.AppLogger
import com.galraro.data.user.model.ContentLanguage
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The content languages there are, those the user chose marked (the user as the server has it);
 * saving sends the codes chosen and marks them.
 */
class MusicLanguagesPresenter @Inject constructor(private val userRepository: UserRepository) : BasePresenter() {

    interface MusicLanguagesView {
        fun showLanguages(languages: List<ContentLanguage>)
        fun refreshLanguages(languages: List<ContentLanguage>)
        fun showSaving()
        fun showSaveError()
        fun showSaveSuccess()
    }

    private lateinit var view: MusicLanguagesView
    /**
     * Stays empty until the zip in attachView succeeds, so a save before then refreshes with an
     * empty list.
     */
    private var languages: List<ContentLanguage> = emptyList()

    fun attachView(view: MusicLanguagesView) {
        this.view = view
        // Marking works on copies of the languages, so setting isSelected does not touch the
        // objects the repository returned.
        Single.zip(userRepository.getContentLanguages(), userRepository.get(true),
                BiFunction { all: List<ContentLanguage>, user: com.galraro.data.user.model.User ->
                    marked(all.map { it.copy() }, user.contentLanguages.orEmpty().map { it.code })
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ languages ->
                    this.languages = languages
                    view.showLanguages(languages)
                }, AppLogger::error)
                .keep()
    }

    fun saveLanguages(codes: List<String>) {
        view.showSaving()
        userRepository.updateContentLanguages(codes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showSaveSuccess()
                    // marked changes the kept list in place and returns it, so the same objects go
                    // back to the view with new flags.
                    view.refreshLanguages(marked(languages, codes))
                }, { error ->
                    AppLogger.error(error)
                    view.showSaveError()
                })
                .keep()
    }

    /**
     * Codes match ignoring case, so a chosen "EN" marks a language coded "en". A language no code
     * matches is set false, which clears an earlier mark.
     */
    private fun marked(languages: List<ContentLanguage>, codes: List<String>) = languages.onEach { language ->
        language.isSelected = codes.any { it.equals(language.code, ignoreCase = true) }
    }
}
