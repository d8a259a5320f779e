/*
 * Runs the app's startup screen. It first decides whether this launch should defer to a task that
 * is already running. If not, it injects and attaches a presenter and passes it the entry deep
 * link, taken from a view intent, an app link, or a deferred link that arrives later. The
 * presenter then calls back through the view methods (dialogs and the exit animation) and the
 * navigator methods (which screen to open). Dialog choices and the end of the animation go back to
 * the presenter as events.
 */
package com.galraro.presentation.initialisation.view

import android.content.res.Resources
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.facebook.applinks.AppLinkData
import com.galraro.android.nada.R
import com.galraro.application.config.AppConfig
import com.galraro.application.TunedApplication
import com.galraro.data.user.model.UserAccountType
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.base.PresenterDelegate
import com.galraro.presentation.ui.dialog.InfoDialog
import com.galraro.presentation.ui.dialog.PromotionDialog
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.initialisation.presenter.SplashPresenter
import com.galraro.presentation.login.view.LoginActivity
import com.galraro.presentation.main.view.LandingActivity
import com.galraro.presentation.mydownloads.view.MyDownloadsActivity
import com.galraro.presentation.otp.view.LanguageSelectionActivity
import com.galraro.presentation.otp.view.MobileRegisterActivity
import kotlinx.android.synthetic.main.activity_splash.*
import javax.inject.Inject

class SplashActivity : BaseActivity(), SplashPresenter.SplashView, SplashPresenter.SplashNavigator {
  
  companion object {
    /**
     * Shared across all instances through the companion object. Both branches of onCreate reset it
     * to false, so a true value only affects the next onCreate check; on Lollipop and later the
     * check ignores it.
     */
    var isHandled: Boolean = false
  }
  
  @Inject lateinit var presenter: SplashPresenter
  @Inject lateinit var config: AppConfig
  
  /**
   * Holds the latest alert dialog so onPause can dismiss it; showInfoDialog and showPromotion do
   * not store their dialogs here.
   */
  private var dialog: AlertDialog? = null
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    
    // Another task is already running: hand any deep link to the landing screen and close
    if (!isTaskRoot && (!isHandled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )){
      intent.data?.let {
        DialogHelper.startActivity(this, LandingActivity::class) {
          flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
          data = this@SplashActivity.intent.data
        }
      }
      isHandled = false
      finish()
    } else {
      isHandled = false
      (applicationContext as TunedApplication)
          .applicationComponent
          .inject(this)
      
      // Injection must come first, because presenter is lateinit and reading it before injection
      // throws UninitializedPropertyAccessException.
      presenter.attach(this, this)
      lifecycleHandlers.add(PresenterDelegate(presenter))
      
      // Entry links are read only on a fresh start, so recreation after a configuration change
      // does not hand the same link over again.
      if (savedInstanceState == null) {
        if (Intent.ACTION_VIEW == intent?.action) {
          presenter.handleDeepLink(intent.data)
        } else {
          val appLink = AppLinkData.createFromActivity(this)
          if (appLink != null) {
            // An app link without a target URI reaches neither handleDeepLink nor the no-deep-link
            // calls.
            appLink.targetUri?.let { presenter.handleDeepLink(it) }
          } else {
            // This runs before the deferred fetch returns, so the presenter can receive both this
            // call and a later handleDeepLink or onNoDeepLink.
            presenter.onStartupWithoutDeepLink()
            
            // Look for a deferred deep link from the install referral
            AppLinkData.fetchDeferredAppLinkData(this) {
              // This callback runs after onCreate. A deferred link with a target is handled;
              // without one, onNoDeepLink is called.
              if (it?.targetUri != null) {
                val deepLink: Uri = it.targetUri
                presenter.handleDeepLink(deepLink)
              } else {
                presenter.onNoDeepLink()
              }
            }
          }
        }
      }
      
      if (config.hasBrandSplash()) {
        val translateAnimation =
            -Resources.getSystem().displayMetrics.widthPixels.toFloat()
        brandBackgroundView.translationX = translateAnimation
        evercossImage.setImageDrawable(DialogHelper.getDrawableByName(this, "evercoss_logo"))
      } else {
        brandLayout.visibility = View.GONE
      }
    }
  }
  
  override fun onPause() {
    // The stored dialog is not shown again when the screen resumes.
    dialog?.dismiss()
    super.onPause()
  }
  
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Only view actions are forwarded here; unlike onCreate, app links are not checked.
    if (Intent.ACTION_VIEW == intent.action) {
      presenter.handleDeepLink(intent.data)
    }
  }
  
  override fun showInfoDialog() {
    InfoDialog(this).show()
  }
  
  override fun showUpdateDialog() {
    dialog = DialogHelper.showAlertDialog(this) {
      // The user must press one of the two buttons, so the presenter always receives a decision.
      setCancelable(false)
      setTitle(R.string.suggest_update_title)
      setMessage(R.string.suggest_update_message)
      
      setPositiveButton(R.string.suggest_update_button) { _, _ ->
        presenter.onUpdateConfirmed()
      }
      
      setNegativeButton(android.R.string.cancel) { _, _ ->
        presenter.onUpdateDismissed()
      }
    }
  }
  
  override fun showPromotion(url: String) {
    PromotionDialog(this, url)
        .apply {
          // Every kind of dismissal reports back, so the presenter can continue startup.
          setOnDismissListener { presenter.onPromotionDismissed() }
        }
        .show()
  }
  
  override fun showUnknownErrorDialog() {
    dialog = DialogHelper.showAlertDialog(this) {
      setCancelable(false)
      setTitle(R.string.error_unknown_title)
      setMessage(R.string.error_unknown_message)
      
      setPositiveButton(R.string.error_unknown_button) { _, _ ->
        presenter.onRetry()
      }
    }
  }
  
  override fun showNoNetworkDialog() {
    dialog = DialogHelper.showAlertDialog(this) {
      setCancelable(false)
      setTitle(R.string.no_network_error_title)
      setMessage(R.string.no_network_error_message)
      
      setPositiveButton(R.string.error_unknown_button) { _, _ ->
        presenter.onRetry()
      }
    }
  }
  
  /**
   * The steps are chained through withEndAction: a 500 ms slide, a 1000 ms vertical scale, a logo
   * fade with the default duration, then a 2000 ms delay. When shouldNavigate is false, the
   * animation still plays, but the presenter is not notified and the loading indicator stays
   * visible.
   */
  override fun animateSplashOut(shouldNavigate: Boolean) {
    if (shouldNavigate){
      loadingIndicatorView.animate().setDuration(500).alpha(0f)
    }
    brandBackgroundView.animate().translationX(0f).setDuration(500).withEndAction {
      // scaleY is a factor, not a size, so the background grows to its own height multiplied by
      // brandLayout's height in pixels.
      brandBackgroundView.animate().scaleY(brandLayout.height.toFloat()).setDuration(1000).withEndAction {
        evercossImage.animate().alpha(1f).setInterpolator(DecelerateInterpolator()).withEndAction {
          if (shouldNavigate){
            // Handler() binds to the looper of the current thread, which here is the main thread
            // running the end action.
            Handler().postDelayed({
              presenter.onSplashAnimationEnd()
            }, 2000L)
          }
        }
      }
    }
  }
  
  override fun openLanding(uri: Uri?) {
    DialogHelper.startActivity(this, LandingActivity::class) {
      // With CLEAR_TOP and SINGLE_TOP, an existing landing instance receives the uri through
      // onNewIntent instead of being recreated.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      uri?.let { data = it }
    }
  }
  
  override fun openOnboarding(uri: Uri?) {
    DialogHelper.startActivity(this, OnboardingActivity::class) {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      uri?.let { data = it }
    }
  }
  
  override fun openLogin(accountType: UserAccountType, uri: Uri?) {
    DialogHelper.startActivity(this, LoginActivity::class) {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      // The login screen always receives isReauthing set to true.
      putExtra("isReauthing", true)
      uri?.let { data = it }
    }
  }
  
  override fun openNextScreen() {
    if (!config.isRegistered()) {
      // These two starts pass no flags, unlike the other navigator methods.
      DialogHelper.startActivity(this, MobileRegisterActivity::class)
    } else {
      DialogHelper.startActivity(this, LanguageSelectionActivity::class)
    }
  }
  
  override fun openDownloads() {
    DialogHelper.startActivity(this, MyDownloadsActivity::class) {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
  }
}
