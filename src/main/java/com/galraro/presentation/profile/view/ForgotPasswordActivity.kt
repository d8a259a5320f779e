/*
 * Runs the password-reset request screen: once the presenter is injected and attached with the
 * username passed in the starting intent, the Send button hands the field's current text to the
 * presenter, which answers through the view callbacks here. hideError clears the error line and
 * also puts the button into its loading state. The three error callbacks and showLinkSent each
 * call hideLoading first, which restores the button label and hides the spinner.
 */
package com.galraro.presentation.profile.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.extensions.setUp
import com.galraro.presentation.common.extensions.showMessage
import com.galraro.presentation.common.extensions.textValue
import com.galraro.presentation.profile.presenter.ForgotPasswordPresenter
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity(), ForgotPasswordPresenter.ForgotPasswordView {

    @Inject
    lateinit var presenter: ForgotPasswordPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        // Injection on the line above must come first, because presenter is lateinit and would
        // throw if read before it is set; the extra is null when the starting intent has no
        // "username".
        presenter.attachView(this, intent.getStringExtra("username"))
        setSupportActionBar(toolbar)
        toolbar.setUp()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Sends whatever the field holds at click time, which may differ from the username passed
        // in at start.
        buttonSend.setOnClickListener {
            presenter.requestPasswordReset(editTextUsername.textValue())
        }
        lifecycleHandlers += ActivityAwareHandler(this)
        lifecycleHandlers += ActionItem(presenter)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up navigation finishes this activity, running its exit transition where the platform
            // supports it, instead of launching a parent screen.
            android.support.v4.app.ActivityCompat.finishAfterTransition(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun showLoading() {
        // The label is blanked so the progress bar shown over the button is the only thing visible
        // while loading.
        buttonSend.setText("", TextView.BufferType.EDITABLE)
        progressBar.visibility = View.VISIBLE
    }

    fun hideLoading() {
        buttonSend.setText(R.string.send_title, TextView.BufferType.EDITABLE)
        progressBar.visibility = View.INVISIBLE
    }

    override fun showUsername(username: String) {
        // Appends rather than replacing, so any text already in the field stays in front of the
        // username.
        editTextUsername.append(username)
    }

    override fun showUnknownError() {
        hideLoading()
        textViewError.visibility = View.VISIBLE
        textViewError.text = getString(R.string.error_unknown_title)
    }

    override fun showUsernameNotFound() {
        hideLoading()
        textViewError.visibility = View.VISIBLE
        textViewError.text = getString(R.string.error_username_not_found)
    }

    override fun showInvalidatedEmail() {
        hideLoading()
        textViewError.visibility = View.VISIBLE
        textViewError.text = getString(R.string.error_invalidated_email)
    }

    override fun showLinkSent() {
        hideLoading()
        showMessage(R.string.link_sent_title)
    }

    override fun hideError() {
        textViewError.visibility = View.INVISIBLE
        showLoading()
    }
}
