package com.galraro.presentation.profile.presenter

import com.galraro.common.AppLogger
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Changes the password of the user's username login: a new password of fewer than 6 characters
 * and a repeat that differs are both told before anything is sent; an old password the server
 * refuses (or none typed) is the change error; a change done goes back up.
 */
class ChangePasswordPresenter @Inject constructor(private val userRepository: UserRepository) : BasePresenter() {

    interface ChangePasswordNavigator {
        fun navigateUp()
    }

    interface ChangePasswordView {
        fun showLoading()
        fun showChangeError()
        fun showNewPasswordError()
        fun showRepeatPasswordError()
    }

    private lateinit var navigator: ChangePasswordNavigator
    private lateinit var view: ChangePasswordView

    fun attach(navigator: ChangePasswordNavigator, view: ChangePasswordView) {
        this.navigator = navigator
        this.view = view
    }

    fun changePassword(current: String, new: String, repeat: String) {
        view.showLoading()
        // Both checks run before returning, so every field error is shown at once. For example,
        // "abc" with the repeat "abd" marks both fields.
        val newInvalid = new.length < MIN_PASSWORD_LENGTH
        if (newInvalid) view.showNewPasswordError()
        if (repeat != new) view.showRepeatPasswordError()
        if (newInvalid || repeat != new) return
        // An empty current password gets the change error without a server call.
        if (current.isEmpty()) return view.showChangeError()
        // A false reply and a failed call both end as the change error; only true goes back up.
        userRepository.updatePassword(current, new)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changed -> if (changed) navigator.navigateUp() else view.showChangeError() }, { error ->
                    AppLogger.error(error)
                    view.showChangeError()
                })
                .keep()
    }

    companion object {
        /**
         * CreateLoginContract shares this minimum: "abcdef" (6) passes, "abcde" fails.
         */
        const val MIN_PASSWORD_LENGTH = 6
    }
}
