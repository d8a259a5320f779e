/*
 * Runs the login screen: it gathers a username and password, or starts a Facebook or Twitter
 * sign-in, and hands each attempt to the injected presenter. The presenter answers through the
 * LoginView methods (loading, errors, refresh mode, username) and the LoginNavigation methods
 * (landing, forgot password). onCreate must inject and attach the presenter before any click
 * listener can fire. For each social sign-in, a login button from that SDK is built in code and
 * clicked, and the SDK's result comes back through onActivityResult to that SDK's callback.
 */
package com.galraro.presentation.login.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.extensions.setupToolbar
import com.galraro.presentation.common.extensions.showToast
import com.galraro.presentation.common.extensions.startActivity
import com.galraro.presentation.common.extensions.text
import com.galraro.presentation.common.extensions.withExtras
import com.galraro.presentation.login.presenter.LoginPresenter
import com.galraro.presentation.main.view.LandingActivity
import com.galraro.presentation.profile.view.ForgotPasswordActivity
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), LoginPresenter.LoginView, LoginPresenter.LoginNavigation {

    companion object {}

    // Set only by the inject call in onCreate, so nothing may touch it earlier in that method.
    @Inject lateinit var presenter: LoginPresenter
    @Inject lateinit var fbCallbackManager: CallbackManager
    // Assigned each time the Twitter icon is tapped, so onActivityResult forwards to the most
    // recently created button.
    private lateinit var twitterLoginButton: TwitterLoginButton

    // Steps run in a fixed order: inject fills the lateinit fields, attach links the presenter,
    // and only then do the click listeners, which call the presenter, get installed.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Injector
        (this.applicationContext as TunedApplication).applicationComponent.inject(this)

        // Attach view to presenter
        presenter.attach(view = this, navigation = this)

        // Configure Toolbar
        setSupportActionBar(toolbar)
        setupToolbar(toolbar)

        // Setup UI controls
        buttonDone.setOnClickListener { presenter.login(editTextUsername.text(), editTextPassword.text()) }
        buttonForgotPassword.setOnClickListener { presenter.forgotPassword() }

        // The Facebook button is never added to the layout; performClick starts the SDK flow with
        // the email permission. The result reaches the callback below only because
        // onActivityResult passes Facebook request codes to the same fbCallbackManager the
        // callback is registered on.
        imageViewFacebook.setOnClickListener {
            // Login via Facebook
            val loginButton = LoginButton(this)
            loginButton.setReadPermissions("email")
            loginButton.registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                    presenter.onFacebookCancelled()
                }

                override fun onError(error: FacebookException?) {
                    presenter.onFacebookError()
                }

                // A null result is dropped without calling the presenter, so no success, error or
                // cancel reaches the screen.
                override fun onSuccess(result: LoginResult?) {
                    result?.let {
                        presenter.loginWithFacebook(it.accessToken, getString(R.string.facebook_app_secret))
                    }
                }
            })
            loginButton.performClick()
        }

        imageViewTwitter.setOnClickListener {
            // Twitter Callback
            twitterLoginButton = TwitterLoginButton(this)
            twitterLoginButton.callback = object: Callback<TwitterSession>() {
                override fun success(result: Result<TwitterSession>) {
                    presenter.onTwitterSuccess(result.data)
                }

                override fun failure(exception: TwitterException) {
                    presenter.onTwitterError()
                }
            }

            // Login via Twitter
            twitterLoginButton.performClick()
        }

        imageViewGoogle.setOnClickListener {
            showToast(title = "Not yet implemented")
        }

        imageViewLine.setOnClickListener {
            showToast(title = "Not yet implemented")
        }

        // Adds the presenter, wrapped in ActionItem, and this activity, wrapped in
        // ActivityAwareHandler, to lifecycleHandlers.
        lifecycleHandlers.add(ActionItem(presenter))
        lifecycleHandlers.add(ActivityAwareHandler(this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up/Home closes the screen with finishAfterTransition; every other item goes to the
        // superclass.
        if (item.itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            ActivityCompat.finishAfterTransition(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook request codes are checked first and code 140 goes to the Twitter button; any
        // other code matches no branch and is handled only by the super call.
        when {
            FacebookSdk.isFacebookRequestCode(requestCode) -> fbCallbackManager.onActivityResult(requestCode, resultCode, data)
            requestCode == 140 -> twitterLoginButton.onActivityResult(requestCode, resultCode, data)
        }
    }

    // In refresh mode the title and description change and Up stays as it was; otherwise only Up
    // is enabled.
    override fun setRefreshMode(isRefresh: Boolean) {
        if (isRefresh) {
            title = getString(R.string.refresh_token_title)
            textViewRefreshDescription.visibility = View.VISIBLE
        }
        else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun showUsername(username: String) {
        editTextUsername.setText(username, TextView.BufferType.EDITABLE)
    }

    // Clearing the button label leaves the progress bar alone in the button's place until
    // showLoginError restores the label.
    override fun showLoading() {
        buttonDone.setText("", TextView.BufferType.EDITABLE)
        progressBar.visibility = View.VISIBLE
    }

    override fun showLoginError() {
        buttonDone.setText(R.string.login_title, TextView.BufferType.EDITABLE)
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        progressBar.visibility = View.INVISIBLE
        textViewError.text = getString(R.string.error_logging_in)
    }

    override fun showFacebookError() {
        showToast(message = R.string.error_facebook_login)
    }

    override fun showFacebookCancelled() {
        showToast(message = R.string.error_facebook_login_cancel)
    }

    override fun showTwitterError() {
        showToast(message = R.string.error_twitter_login)
    }

    override fun navigateToLanding() {
        // Reuse a running landing screen and drop the activities above it; pass on any launch data
        startActivity<LandingActivity>(intentBy = {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            if (intent.data!=null){
                // Launch data is copied only when present, so the landing intent's data stays
                // unset otherwise.
                data = intent.data
            }
        })
    }

    // The "username" extra is added only for non-empty input; an empty field, for example "",
    // sends no extra at all.
    override fun navigateToForgotPassword() {
        startActivity<ForgotPasswordActivity>(intentBy = {
            if (editTextUsername.text().isNotEmpty()) {
                withExtras("username" to editTextUsername.text())
            }
        })
    }
}
