/*
 * Runs the two registration calls: requestPin first, then verifyPin with the number and the PIN.
 * Each call shows loading, runs on the io scheduler and reports on the main thread. Each
 * subscription is handed to keep(). Both failures go through fail(), which chooses between
 * navigation, the server's message and the generic error. attach must be called before either
 * request, as the lateinit view and navigator throw when unset.
 */
package com.galraro.presentation.otp.presenter

import android.content.Context
import com.galraro.application.config.AppConfig
import com.galraro.common.AppLogger
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import javax.inject.Inject

/**
 * Registration of the phone number: the number asks the server for a PIN, the PIN sent back
 * registers the number (kept in the application's preferences, which AppConfig.isRegistered reads)
 * and the subscription comes next. A server that says the service is unavailable (503) opens that
 * screen; a refusal shows the server's message, anything else the unknown error.
 */
class MobileRegisterPresenter @Inject constructor(
        private val context: Context,
        private val userRepository: UserRepository
) : BasePresenter() {

    /**
     * The two message methods take the server's text; the two unknown methods are the fallback
     * when none can be read.
     */
    interface MobileRegisterView {
        fun showPinInput()
        fun showLoading()
        fun showMsisdnError(error: String)
        fun showUnknownMsisdnError()
        fun showPinError(error: String)
        fun showUnknownPinError()
    }

    interface MobileRegisterNavigator {
        fun navigateToSubscribe()
        fun navigateToServiceUnavailable()
        fun navigateToLanding()
    }

    private lateinit var navigator: MobileRegisterNavigator
    private lateinit var view: MobileRegisterView

    fun attach(navigator: MobileRegisterNavigator, view: MobileRegisterView) {
        this.navigator = navigator
        this.view = view
    }

    /**
     * On success the PIN field is shown. On failure the number-related error methods are used.
     */
    fun requestPin(msisdn: String) {
        view.showLoading()
        userRepository.requestOtp(msisdn)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showPinInput() }, { fail(it, view::showMsisdnError, view::showUnknownMsisdnError) })
                .keep()
    }

    fun verifyPin(msisdn: String, otp: Int) {
        view.showLoading()
        userRepository.validateOtp(msisdn, otp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // apply() updates the in-memory preferences at once, so code that reads the
                    // registration after the navigation below already sees it.
                    context.getSharedPreferences(context.packageName + "_application", Context.MODE_PRIVATE)
                            .edit().putString(AppConfig.KEY_REGISTERED, msisdn).apply()
                    navigator.navigateToSubscribe()
                }, { fail(it, view::showPinError, view::showUnknownPinError) })
                .keep()
    }

    /**
     * A 503 is checked first, so it navigates even when the body carries a message. For example,
     * an HTTP 400 with body {"Message":"Invalid PIN"} shows "Invalid PIN". A network IOException
     * is not an HttpException, so its message stays null and the unknown error is shown.
     */
    private fun fail(error: Throwable, showMessage: (String) -> Unit, showUnknown: () -> Unit) {
        AppLogger.error(error)
        val message = (error as? HttpException)?.let { serverMessage(it) }
        when {
            error is HttpException && error.code() == SERVICE_UNAVAILABLE -> navigator.navigateToServiceUnavailable()
            message != null -> showMessage(message)
            else -> showUnknown()
        }
    }

    /**
     * Reads the error body as a JSON object and returns its "Message" string. A missing body, text
     * that is not a JSON object, a missing key or a non-string value all throw or yield null here,
     * and the catch turns any throw into null.
     */
    private fun serverMessage(error: HttpException): String? = try {
        // string() consumes the error body, so it can be read only once per response.
        JsonParser().parse(error.response()?.errorBody()?.string()).asJsonObject.get("Message")?.asString
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val SERVICE_UNAVAILABLE = 503
    }
}
