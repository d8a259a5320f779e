/*
 * Onboarding screen that collects gender, age, interest tags and content languages and passes them
 * to OnboardingPresenter when Done is pressed. onCreate injects dependencies, attaches the
 * presenter as both view and navigator, wires the click handlers and restores gender, tags and age
 * from saved state. Tag pills are built later by GenreLayoutListener, and language pills are built
 * when showLanguages is called. The selections live in the internal fields, and
 * onSaveInstanceState writes gender, tags and age back under the same keys that onCreate reads.
 * applyLanguage sets the app locale and recreates the activity, so all of this runs again in the
 * new language.
 */
package com.galraro.presentation.initialisation.view

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.application.config.AppConfig
import com.galraro.data.translation.TranslationManager
import com.galraro.data.user.model.ContentLanguage
import com.galraro.data.user.model.Gender
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.initialisation.presenter.OnboardingPresenter
import com.galraro.presentation.main.view.LandingActivity
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_onboarding_profile.*

class OnboardingActivity : BaseActivity(), OnboardingPresenter.OnboardingView, OnboardingPresenter.OnboardingNavigator {

    @Inject
    lateinit var presenter: OnboardingPresenter

    @Inject
    lateinit var translations: TranslationManager

    @Inject
    lateinit var config: AppConfig

    // Stays null until AgeAdapter reports a pick, and is saved as -1 while null.
    internal var selectedAge: Int? = null
    internal var selectedGender: Gender = Gender.UNSPECIFIED
    // Shared with GenreLayoutListener, which reads it to preselect pills and changes it on clicks.
    // It is refilled from saved state before that listener is registered, so restored tags show as
    // selected.
    internal val selectedTags: MutableList<String> = mutableListOf()
    // Changed only by the language pill click handlers built in showLanguages.
    internal val selectedLanguages: MutableList<ContentLanguage> = mutableListOf()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_profile)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        presenter.attach(this, this)

        buttonDone.setOnClickListener {
            presenter.submit(selectedGender, selectedAge, selectedTags, selectedLanguages)
        }

        buttonSkip.setOnClickListener {
            presenter.skip()
        }

        if (!config.isMultiLanguage())
            layoutLanguages.visibility = View.GONE

        // A locale string such as "en_us" starts with "en" and selects the English flag; any other
        // locale selects imageViewIndo.
        val locale = resources.configuration.locale.toString().toLowerCase()
        if (locale.startsWith("en"))
            imageViewEnglish.isSelected = true
        else
            imageViewIndo.isSelected = true

        imageViewEnglish.setOnClickListener {
            // locale is read once per onCreate, so tapping the flag of the current language does
            // nothing and only a real switch reaches the presenter.
            if (!locale.startsWith("en")) {
                imageViewEnglish.isSelected = true
                imageViewIndo.isSelected = false
                presenter.selectLanguage("en")
            }
        }

        imageViewIndo.setOnClickListener {
            if (locale.startsWith("en")) {
                imageViewEnglish.isSelected = false
                imageViewIndo.isSelected = true
                presenter.selectLanguage("id")
            }
        }

        // Gender is saved by its enum name, and valueOf turns it back. UNSPECIFIED leaves both
        // gender views unselected.
        savedInstanceState?.getString("selected_gender")?.let {
            selectedGender = Gender.valueOf(it)

            when (selectedGender) {
                Gender.MALE -> {
                    imageViewMale.isSelected = true
                    imageViewFemale.isSelected = false
                }
                Gender.FEMALE -> {
                    imageViewMale.isSelected = false
                    imageViewFemale.isSelected = true
                }
                else -> {}
            }
        }

        // Tapping the selected gender clears it to UNSPECIFIED. Otherwise it selects this one and
        // deselects the other, so at most one gender is ever selected.
        imageViewFemale.setOnClickListener {
            if (imageViewFemale.isSelected) {
                imageViewFemale.isSelected = false
                selectedGender = Gender.UNSPECIFIED
            } else {
                imageViewFemale.isSelected = true
                imageViewMale.isSelected = false
                selectedGender = Gender.FEMALE
            }
        }

        imageViewMale.setOnClickListener {
            if (imageViewMale.isSelected) {
                imageViewMale.isSelected = false
                selectedGender = Gender.UNSPECIFIED
            } else {
                imageViewMale.isSelected = true
                imageViewFemale.isSelected = false
                selectedGender = Gender.MALE
            }
        }

        savedInstanceState?.getStringArray("selected_tags")?.let { selectedTags.addAll(it) }

        // Pill layout needs the container's width, so it waits for a global layout pass instead of
        // running here.
        val layoutListener = GenreLayoutListener(this)

        layoutGenreContainer.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        recyclerViewAge.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        recyclerViewAge.addItemDecoration(SpacingItemDecoration())

        val ageAdapter = AgeAdapter { selectedAge = it }

        recyclerViewAge.adapter = ageAdapter

        recyclerViewAge.isNestedScrollingEnabled = false

        // Passing -1 as the default means a missing key and a null age are handled the same way.
        savedInstanceState?.getInt("selected_age", -1)?.let {
            if (it != -1) {
                ageAdapter.select(ageAdapter.items.indexOf(it))
                ageAdapter.notifyDataSetChanged()
            }
        }

        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones onCreate reads when restoring.
        outState.putStringArray("selected_tags", selectedTags.toTypedArray())
        outState.putString("selected_gender", selectedGender.toString())
        outState.putInt("selected_age", selectedAge ?: -1)
    }

    override fun applyLanguage(language: String) {
        DialogHelper.setLocale(applicationContext, language)
        // recreate reruns onCreate, which recomputes locale and reloads strings in the new
        // language.
        recreate()
    }

    override fun showLoading() {
        // Clears the Done label while the spinner shows; showError puts the label back and hides
        // the spinner.
        buttonDone.setText("", TextView.BufferType.EDITABLE)
        progressBar.visibility = View.VISIBLE
    }

    override fun showError() {
        DialogHelper.showToast(this, R.string.onboarding_error, Toast.LENGTH_LONG)
        buttonDone.setText(R.string.done_title, TextView.BufferType.EDITABLE)
        progressBar.visibility = View.INVISIBLE
    }

    // Uses the same row-wrapping as GenreLayoutListener but reads layoutLanguageContainer's width
    // right away. It therefore relies on that container already being laid out when this is
    // called.
    override fun showLanguages(languages: List<ContentLanguage>) {
        val spacing = resources.getDimensionPixelSize(R.dimen.horizontal_row_spacing)
        val maxRowWidth = layoutLanguageContainer.width - spacing * 3
        var currentRow = DialogHelper.inflate(this, R.layout.item_pill_row, layoutLanguageContainer, false) as LinearLayout
        layoutLanguageContainer.addView(currentRow)
        var position = 0
        var rowWidth = 0
        for (language in languages) {
            val pillTextView = DialogHelper.inflate(this, R.layout.item_pill, currentRow, false) as TextView

            if (position != 0) {
                (pillTextView.layoutParams as LinearLayout.LayoutParams).setMargins(spacing / 2, 0, 0, 0)
            }

            pillTextView.setText(language.localDisplayName.toUpperCase(), TextView.BufferType.EDITABLE)

            if (selectedLanguages.contains(language))
                pillTextView.isSelected = true

            pillTextView.setOnClickListener {
                if (pillTextView.isSelected) {
                    selectedLanguages.remove(language)
                } else {
                    selectedLanguages.add(language)
                }
                pillTextView.isSelected = !pillTextView.isSelected
            }

            pillTextView.measure(0, 0) //must call measure!

            // As with tags, a pill that would pass the limit starts a new row with no left margin,
            // and rowWidth restarts from zero.
            if (rowWidth + pillTextView.measuredWidth > maxRowWidth) {
                currentRow = DialogHelper.inflate(this, R.layout.item_pill_row, layoutLanguageContainer, false) as LinearLayout
                layoutLanguageContainer.addView(currentRow)
                (pillTextView.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, 0)
                rowWidth = 0
            }

            rowWidth += pillTextView.measuredWidth

            currentRow.addView(pillTextView)
            position++
        }
    }

    override fun hideLanguages() {
        textViewLanguage.visibility = View.GONE
        layoutLanguageContainer.visibility = View.GONE
    }

    override fun navigateToLanding() {
        DialogHelper.startActivity(this, LandingActivity::class) {
            // CLEAR_TOP with SINGLE_TOP reuses a LandingActivity already on the back stack and
            // removes the activities above it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Any URI this activity was started with is passed on to LandingActivity.
            if (intent.data != null) {
                data = intent.data
            }
        }
    }
}
