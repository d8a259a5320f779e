/*
 * Runs a two-step phone sign-up: the user enters a number to request a PIN, then enters the PIN to
 * verify it. Which step is active is held only in view visibility: layoutPinNumber visible means
 * the PIN step, and progressBarNext visible means a request is pending. The Next button reads that
 * state to choose requestPin or verifyPin, always sending the country-code text joined to the
 * typed number. The presenter answers through the view and navigator methods, which restore the
 * button, show the PIN step, toast errors or open the next screen. Back steps from the PIN stage
 * to the number stage before leaving.
 */
package com.galraro.presentation.otp.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.View
import android.view.WindowManager
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.translation.TranslationManager
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.main.view.LandingActivity
import com.galraro.presentation.otp.presenter.MobileRegisterPresenter
import com.galraro.presentation.otp.presenter.MobileRegisterPresenter.MobileRegisterNavigator
import com.galraro.presentation.otp.presenter.MobileRegisterPresenter.MobileRegisterView
import kotlinx.android.synthetic.main.activity_mobile_register.*
import javax.inject.Inject

class MobileRegisterActivity : BaseActivity(), MobileRegisterView, MobileRegisterNavigator
{

    @Inject
    internal lateinit var presenter: MobileRegisterPresenter

    @Inject
    internal lateinit var translations: TranslationManager

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_register)

        // Opens the soft keyboard on entry so the number can be typed at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        (applicationContext as TunedApplication).applicationComponent.inject(this)
        // Must come after injection, since presenter is lateinit.
        presenter.attach(navigator = this, view = this)

        buttonNext.setOnClickListener {
            if (layoutPinNumber.visibility == View.VISIBLE)
            {
                // toIntOrNull gives null for empty, non-digit or out-of-Int-range input, and the
                // tap then does nothing; leading zeros are dropped, so "0042" is sent as 42.
                val pinNumber = editTextPinNumber.text.toString().toIntOrNull()
                if (pinNumber != null)
                {
                    val countryCode = textViewCountryCode.text.toString()
                    val msisdn = editTextMSISDN.text.toString()
                    // Plain concatenation with no separator, so a country code "+12" and number
                    // "345" become "+12345".
                    presenter.verifyPin(msisdn = countryCode + msisdn, otp = pinNumber)
                }
            } else
            {
                val countryCode = textViewCountryCode.text.toString()
                val msisdn = editTextMSISDN.text.toString()
                presenter.requestPin(msisdn = countryCode + msisdn)
            }
        }

        textViewDescription.text = Html.fromHtml(translations.getString(this, "register_description"))

        // Registers the presenter, wrapped in ActionItem, with BaseActivity's lifecycleHandlers.
        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onBackPressed()
    {
        // back is ignored while a request is in progress
        if (progressBarNext.visibility == View.GONE)
        {
            // Undoes each change showPinInput made, returning to the number step; the empty
            // listener replaces the one that called onBackPressed.
            if (layoutPinNumber.visibility == View.VISIBLE)
            {
                layoutPinNumber.visibility = View.GONE
                layoutPhoneNumber.background = ContextCompat.getDrawable(this, R.drawable.bg_rect_white_solid)
                textViewDescription.text = Html.fromHtml(translations.getString(this, "register_description"))
                editTextMSISDN.isEnabled = true

                imageViewBackIcon.visibility = View.GONE

                layoutPhoneNumber.setOnClickListener { }
            } else
            {
                // Reached only from the number step with no request pending.
                super.onBackPressed()
            }
        }

    }

    // Disabling the number field keeps the requested number fixed while the PIN is entered.
    override fun showPinInput()
    {
        buttonNext.text = getString(R.string.next)

        ViewUtils.hide(progressBarNext)
        layoutPhoneNumber.background = ContextCompat.getDrawable(this, R.drawable.bg_rect_white_transparent)

        imageViewBackIcon.visibility = View.VISIBLE

        textViewDescription.text = Html.fromHtml(translations.getString(this, "register_enterotp"))
        editTextMSISDN.isEnabled = false
        layoutPinNumber.visibility = View.VISIBLE

        // Tapping the number box acts as back, which returns to the number step unless a request
        // is pending.
        layoutPhoneNumber.setOnClickListener { onBackPressed() }
    }

    // Clearing the label leaves room for the spinner, and the visible spinner also makes
    // onBackPressed ignore back.
    override fun showLoading()
    {
        buttonNext.text = ""
        progressBarNext.visibility = View.VISIBLE
    }

    // Each error method restores the label and hides the spinner so the same step can be retried.
    override fun showMsisdnError(error: String)
    {
        buttonNext.text = getString(R.string.next)
        ViewUtils.hide(progressBarNext)

        DialogHelper.showToast(this, error)
    }

    override fun showUnknownMsisdnError()
    {
        buttonNext.text = getString(R.string.next)
        ViewUtils.hide(progressBarNext)
        // Fixed English text, unlike the translated strings used elsewhere on this screen.
        DialogHelper.showToast(this, "Unknown MSISDN Error")
    }

    override fun showPinError(error: String)
    {
        buttonNext.text = getString(R.string.next)
        ViewUtils.hide(progressBarNext)
        DialogHelper.showToast(this, error)
    }

    override fun showUnknownPinError()
    {
        buttonNext.text = getString(R.string.next)
        ViewUtils.hide(progressBarNext)
        DialogHelper.showToast(this, "Unknown PIN Error")
    }

    override fun navigateToSubscribe()
    {
        // Reset before leaving so the screen is usable if the user comes back.
        buttonNext.text = getString(R.string.next)
        ViewUtils.hide(progressBarNext)
        DialogHelper.startActivity(this, SubscribeActivity::class)
    }

    override fun navigateToServiceUnavailable()
    {
        buttonNext.text = getString(R.string.next)
        ViewUtils.hide(progressBarNext)
        DialogHelper.startActivity(this, ServiceUnavailableActivity::class)
    }

    override fun navigateToLanding()
    {
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above LandingActivity when it is already in
        // the task; the button is not reset here.
        DialogHelper.startActivity(this, LandingActivity::class) { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }
    }

}
