/*
 * Shows the subscription screen: it lists packages the user can buy, lets them subscribe or
 * unsubscribe, and reports each outcome in a dialog. After injection the activity attaches itself
 * to the presenter as both of its view roles. From then on the presenter calls back into the show,
 * navigate and finish methods below. Package rows, the retry button and the unsubscribe button
 * send user actions back to the presenter.
 */
package com.galraro.presentation.otp.view

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearLayoutManager.VERTICAL
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.packages.model.response.PackageCost
import com.galraro.data.translation.TranslationManager
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.SpacingItemDecoration
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.initialisation.view.OnboardingActivity
import com.galraro.presentation.otp.presenter.SubscribePresenter
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_subscribe.*

class SubscribeActivity : BaseActivity(),
                          SubscribePresenter.SubscribeView,
                          SubscribePresenter.PackageSelectionView {

    @Inject lateinit var presenter: SubscribePresenter
    @Inject lateinit var translations: TranslationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        presenter.attach(this, this)

        recyclerViewPackages.layoutManager = LinearLayoutManager(
            this,
            VERTICAL,
            false
        )
        recyclerViewPackages.addItemDecoration(
            SpacingItemDecoration()
        )

        // Tapping a row subscribes to the fixed plan "premium" with the PackageCost of the tapped
        // row.
        recyclerViewPackages.adapter = PackageAdapter(this) { packageCost ->
            presenter.subscribe(
                "premium",
                packageCost
            )
        }

        buttonPackageRetry.setOnClickListener {
            presenter.retry()
        }
        buttonUnsubscribe.setOnClickListener {
            presenter.unsubscribe()
        }

        textViewTitle.text = translations.translate(this, "subscribe_title")
        textViewDescription.text = translations.translate(this, "subscribe_description")
        textViewPackageError.text = translations.translate(this, "subscribe_error")

        lifecycleHandlers.add(
            ActionItem(presenter)
        )
    }

    override fun onBackPressed() {
        // The presenter handles back first, and the default back behaviour runs only when it
        // returns false.
        val handled = presenter.handleBack()
        if (!handled)
            super.onBackPressed()
    }

    override fun showSubscribeFailure() {
        (recyclerViewPackages.adapter as PackageAdapter).setError(true)
        recyclerViewPackages.adapter?.notifyDataSetChanged()

        DialogHelper.showDialog(this) {
            setTitle(R.string.subscription_error)
            setPositiveButton(R.string.dialog_ok, null)
        }
    }

    override fun showSubscriptionSuccess() {
        DialogHelper.showDialog(this) {
            setTitle(R.string.subscription_success)
            setPositiveButton(R.string.dialog_ok) { _, _ ->
                presenter.acknowledgeSubscription()
            }

            // Because the dialog cannot be cancelled, back or an outside tap cannot close it.
            // acknowledgeSubscription is therefore reached only through the OK button.
            setCancelable(false)
        }
    }

    override fun showPackagesLoading() {
        progressBarPackages.visibility = VISIBLE
        layoutPackageError.visibility = GONE
    }

    override fun showPackagesError() {
        ViewUtils.hide(progressBarPackages)
        layoutPackageError.visibility = VISIBLE
    }

    override fun showPackages(packages: List<PackageCost>) {
        ViewUtils.hide(progressBarPackages)
        (recyclerViewPackages.adapter as PackageAdapter).setPackages(packages)
    }

    // When title or currentSubscription is null, the matching text is left as it was. The
    // subscription line becomes visible only when a value is given.
    override fun showCurrentSubscription(title: String?, currentSubscription: String?) {
        title?.let { textViewTitle.text = it }
        currentSubscription?.let {
            textViewCurrentSubscription.visibility = VISIBLE
            textViewCurrentSubscription.text = it
        }

        textViewDescription.text = translations.translate(this, "subscribe_cancel")
        ViewUtils.hide(progressBarPackages)

        layoutUnsubscribeContainer.visibility = VISIBLE
    }

    override fun showUnsubscribing() {
        // The label is blanked while the progress bar shows. Both the failure and the success
        // handlers restore it from R.string.unsubscribe_title.
        buttonUnsubscribe.text = ""
        progressBarUnsubscribe.visibility = VISIBLE
    }

    override fun showUnsubscribeFailure() {
        buttonUnsubscribe.text = getString(R.string.unsubscribe_title)
        // INVISIBLE hides the progress bar but keeps its layout space, so the button does not
        // shift.
        progressBarUnsubscribe.visibility = INVISIBLE

        DialogHelper.showDialog(this) {
            setTitle("Unsubscribe error")
            setPositiveButton("OK") { _, _ -> }
        }
    }

    override fun showUnsubscribeSuccess() {
        buttonUnsubscribe.text = getString(R.string.unsubscribe_title)
        progressBarUnsubscribe.visibility = INVISIBLE

        // This dialog is not cancellable either, so acknowledgeUnsubscription runs only from its
        // OK button.
        DialogHelper.showDialog(this) {
            setTitle("Unsubscribe success")
            setPositiveButton("OK") { _, _ ->
                presenter.acknowledgeUnsubscription()
            }

            setCancelable(false)
        }
    }

    override fun navigateToOnboarding() {
        DialogHelper.navigate(this, OnboardingActivity::class) {
            // CLEAR_TASK combined with NEW_TASK empties the current task, so onboarding becomes
            // its root and back cannot return to this screen.
            flags = FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NEW_TASK
        }
    }

    override fun finishAllActivities() {
        // finishAffinity finishes this activity and every activity below it in the task that
        // shares its affinity.
        ActivityCompat.finishAffinity(this)
    }

}
