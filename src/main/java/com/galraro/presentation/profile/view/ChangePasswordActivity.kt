/*
 * Lets the user change their password by reading three text fields and passing them to an injected
 * presenter, which answers through the view methods here and leaves the screen through navigateUp.
 * The activity is both the presenter's view and its navigator. showLoading empties the shared
 * error text view, and the two field-error methods append to it line by line, so their messages
 * stack until the next showLoading. Typing in a field clears the error on that field's container.
 */
package com.galraro.presentation.profile.view

import android.os.Bundle
import android.support.v4.app.NavUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.extensions.hideKeyboard
import com.galraro.presentation.common.extensions.setupToolbar
import com.galraro.presentation.common.extensions.textOf
import com.galraro.presentation.profile.presenter.ChangePasswordPresenter
import com.galraro.presentation.profile.presenter.ChangePasswordPresenter.ChangePasswordNavigator
import com.galraro.presentation.profile.presenter.ChangePasswordPresenter.ChangePasswordView
import kotlinx.android.synthetic.main.activity_change_password.*
import org.jetbrains.anko.sdk25.listeners.textChangedListener
import javax.inject.Inject

class ChangePasswordActivity : BaseActivity(), ChangePasswordNavigator,
        ChangePasswordView {

    @Inject lateinit var presenter: ChangePasswordPresenter

    // ---
    // BaseActivity Implementation
    // ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        presenter.attach(this, this)

        setSupportActionBar(toolbar)
        toolbar.setupToolbar()

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // The three values are passed on as typed; whether the new password is valid or matches
        // the repeat is decided by the presenter.
        buttonDone.setOnClickListener {
            val currentPassword = editTextCurrentPassword.textOf()
            val newPassword = editTextNewPassword.textOf()
            val repeatPassword = editTextRepeatPassword.textOf()

            presenter.changePassword(currentPassword, newPassword, repeatPassword)
        }

        // Typing in a field clears the error shown on its container
        editTextCurrentPassword.textChangedListener {
            onTextChanged { _, _, _, _ ->
                editTextCurrentPasswordContainer.error = ""
            }
        }
        editTextNewPassword.textChangedListener {
            onTextChanged { _, _, _, _ ->
                editTextNewPasswordContainer.error = ""
            }
        }
        editTextRepeatPassword.textChangedListener {
            onTextChanged { _, _, _, _ ->
                editTextRepeatPasswordContainer.error = ""
            }
        }

        lifecycleHandlers.add(ActivityAwareHandler(this))
        lifecycleHandlers.add(ActionItem(presenter))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar Up arrow goes back to the parent activity in this task; every other item
            // falls through to the default handling.
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // ---
    // ChangePasswordView Implementation
    // ---

    override fun showLoading() {
        buttonDone.setText("", TextView.BufferType.EDITABLE)
        progressBar.visibility = View.VISIBLE
        // The error view is made visible but emptied here, so the append-style errors below start
        // from blank text; none of the error methods change its visibility themselves.
        textViewError.visibility = View.VISIBLE
        textViewError.text = ""
    }

    override fun showChangeError() {
        buttonDone.setText(R.string.done_title, TextView.BufferType.EDITABLE)
        progressBar.visibility = View.INVISIBLE
        // Unlike the two field errors, this message replaces whatever text is already shown.
        textViewError.text = getString(R.string.error_change_password)
        textViewError.visibility = View.VISIBLE
    }

    override fun showNewPasswordError() {
        buttonDone.setText(R.string.done_title, TextView.BufferType.EDITABLE)
        progressBar.visibility = View.INVISIBLE
        // Clearing the repeat field also fires its text listener, which wipes the repeat
        // container's error.
        editTextRepeatPassword.setText("")
        // An empty view gets the message alone; otherwise it goes on a new line, so an earlier
        // mismatch message plus this one shows two lines.
        if (textViewError.text.isEmpty()) {
            textViewError.text = getString(R.string.error_invalid_new_password)
        } else {
            textViewError.text = textViewError.text.toString() + "\n" + getString(R.string.error_invalid_new_password)
        }
        editTextNewPassword.hideKeyboard()
    }

    override fun showRepeatPasswordError() {
        buttonDone.setText(R.string.done_title, TextView.BufferType.EDITABLE)
        progressBar.visibility = View.INVISIBLE
        // Same append rule: if the invalid new password message is already shown, the mismatch
        // message goes on the line under it.
        if (textViewError.text.isEmpty()) {
            textViewError.text = getString(R.string.error_password_match)
        } else {
            textViewError.text = textViewError.text.toString() + "\n" + getString(R.string.error_password_match)
        }
        editTextRepeatPassword.hideKeyboard()
    }

    // ---
    // ChangePasswordPresenter.ChangePasswordNavigator Implementation
    // ---

    override fun navigateUp() {
        // Uses the same parent navigation as the toolbar Up arrow.
        NavUtils.navigateUpFromSameTask(this)
    }

}
