/*
 * Shows a welcome screen where the user picks an app language from buttons that depend on the
 * configured market, with title, description and terms text read from the translation manager.
 * Injection must run before the presenter is attached, because the presenter and config fields are
 * lateinit and are used straight after. Button clicks go to the presenter, and the presenter is
 * handed this activity as navigator so it can change the locale, open the privacy link or move on
 * to mobile registration. A locale change recreates the activity, so onCreate runs again and
 * re-reads the translated texts.
 */
package com.galraro.presentation.otp.view

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.widget.Button
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.application.config.AppConfig
import com.galraro.data.translation.TranslationManager
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.otp.presenter.LanguageSelectionPresenter
import com.galraro.presentation.otp.presenter.LanguageSelectionPresenter.LanguageSelectionNavigator
import com.galraro.presentation.otp.presenter.LanguageSelectionPresenter.LanguageSelectionView
import kotlinx.android.synthetic.main.activity_language_selection.*
import javax.inject.Inject

class LanguageSelectionActivity : BaseActivity(), LanguageSelectionNavigator, LanguageSelectionView
{

    @Inject
    internal lateinit var presenter: LanguageSelectionPresenter

    @Inject
    internal lateinit var translations: TranslationManager

    @Inject
    internal lateinit var configuration: AppConfig

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        // Must follow the inject call; touching a lateinit field before it is set throws
        // UninitializedPropertyAccessException.
        presenter.attach(navigator = this, view = this)

        buttonNext.setOnClickListener { presenter.onNextClicked() }

        textViewTermsAndCondition.setOnClickListener { presenter.onTermsAndConditionsClicked() }

        // Call order sets the on-screen button order; if no market check matches, no language
        // buttons are added at all.
        if (configuration.isBurmeseMarket())
        {
            addLanguageButton("my", R.string.language_burmese)
            addLanguageButton("en", R.string.language_english)
        } else if (configuration.isFrenchMarket())
        {
            addLanguageButton("fr", R.string.language_french)
            addLanguageButton("en", R.string.language_english)
            addLanguageButton("pt", R.string.language_portuguese)
        } else if (configuration.isNepaliMarket())
        {
            addLanguageButton("ne", R.string.language_nepali)
            addLanguageButton("en", R.string.language_english)
        }

        textViewTitle.text = translations.getString(this, "welcome_title")
        textViewDescription.text = translations.getString(this, "welcome_description")
        // Html.fromHtml turns markup in the terms text into styled text, while the whole view
        // stays one click target.
        textViewTermsAndCondition.text = Html.fromHtml(translations.getString(this, "welcome_terms"))
    }

    private fun addLanguageButton(code: String, labelRes: Int)
    {
        // Inflated without a parent, so the item's root layout attributes are not applied and the
        // container's default parameters are used on addView.
        val button = LayoutInflater.from(this).inflate(R.layout.item_language_selection_button, null) as Button
        layoutLanguagesContainer.addView(button)
        button.setText(labelRes)
        // The lambda captures this call's code, so each button reports its own language.
        button.setOnClickListener {
            presenter.onLanguageSelected(code)
        }
    }

    // Called through the navigator interface with a language code such as those passed to
    // addLanguageButton.
    override fun changeLanguage(language: String)
    {
        DialogHelper.setLocale(applicationContext, language)

        // just recreate the same activity to apply the language changes
        recreate()
    }

    override fun openPrivacyPolicy()
    {
        // The URL comes from string resources, not from the translation manager.
        val privacyUri = getString(R.string.privacy_uri)
        DialogHelper.openUrl(this, privacyUri)
    }

    override fun navigateToMobileRegister()
    {
        DialogHelper.startActivity(this, MobileRegisterActivity::class)
    }

}
