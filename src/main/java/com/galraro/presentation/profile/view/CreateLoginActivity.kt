/*
 * Shows a form that collects a username, password and email, sends them to an injected presenter
 * to create a login, and displays each state the presenter reports back. onCreate sets up the
 * views and attaches this activity to the presenter in two roles, as navigator and as view. From
 * then on the presenter drives the screen through the show* callbacks and navigateUp. Username
 * edits are debounced through a shared Handler before availability is checked, and the Done
 * button's clickability and tint follow the loading and username-check callbacks. Every view is
 * looked up with findViewById each time it is used rather than cached.
 */
package com.galraro.presentation.profile.view

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.content.res.ColorStateList
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.ViewUtils
import com.galraro.presentation.profile.presenter.CreateLoginContract
import com.wang.avi.AVLoadingIndicatorView
import javax.inject.Inject
import org.jetbrains.anko.sdk25.listeners.textChangedListener

class CreateLoginActivity : BaseActivity(), CreateLoginContract.Navigator, CreateLoginContract.CreateLoginView {

    /**
     * Filled by inject in onCreate; as a lateinit property, any access before that line throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: CreateLoginContract

    /**
     * Bound to the Looper of the thread that builds the activity. The debounce calls
     * removeCallbacksAndMessages(null) on it, which drops every pending post, so anything else
     * posted here would be cancelled too.
     */
    private val handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_username)

        (applicationContext as TunedApplication)
            .applicationComponent
            .inject(this)

        // Must follow inject, since presenter is unset until then; this activity is passed for
        // both of the presenter's roles.
        presenter.attach(this, this)

        // Installing the toolbar as the action bar first is what makes supportActionBar non-null
        // at the up-arrow step below.
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar)!!.apply {
            ViewUtils.setupToolbar(this)

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Text is read at click time and passed on as-is; the presenter's verdict on it comes back
        // through the show*Invalid, showLoading, showSuccess or showError callbacks.
        findViewById<Button>(R.id.buttonDone)!!.setOnClickListener {
            val username = ViewUtils.textOf(findViewById<TextInputEditText>(R.id.editTextUsername)!!)
            val password = ViewUtils.textOf(findViewById<TextInputEditText>(R.id.editTextPassword)!!)
            val email = ViewUtils.textOf(findViewById<TextInputEditText>(R.id.editTextEmail)!!)

            presenter.createLogin(username, password, email)
        }

        // Any keystroke clears the field's error text, so a message lasts only until the user
        // edits that field.
        findViewById<TextInputEditText>(R.id.editTextUsername)!!.textChangedListener {
            onTextChanged { _, _, _, _ ->
                findViewById<TextInputLayout>(R.id.editTextUsernameContainer)!!.error = ""
            }

            // Debounce the username check until typing pauses for a second
            afterTextChanged { editable ->
                handler.removeCallbacksAndMessages(null)
                // The Editable is read when the runnable fires, not when it is posted. For
                // example, typing "b", "bo", "bob" with gaps under 1000 ms cancels the first two
                // posts, so only one check runs, with "bob". Blank text hides the spinner and icon
                // instead of checking, and leaves the Done button's state as it was.
                handler.postDelayed({
                    if (editable.toString().isNotBlank()) {
                        presenter.checkUsername(editable.toString())
                    } else {
                        findViewById<AVLoadingIndicatorView>(R.id.progressBarUsername)!!.visibility = View.GONE
                        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.visibility = View.GONE
                    }
                }, 1000)
            }
        }

        findViewById<TextInputEditText>(R.id.editTextPassword)!!.textChangedListener {
            onTextChanged { _, _, _, _ ->
                findViewById<TextInputLayout>(R.id.editTextPasswordContainer)!!.error = ""
            }
        }

        findViewById<TextInputEditText>(R.id.editTextEmail)!!.textChangedListener {
            onTextChanged { _, _, _, _ ->
                findViewById<TextInputLayout>(R.id.editTextEmailContainer)!!.error = ""
            }
        }

        // Registered after injection and attach, so the presenter handed to ActionItem is already
        // initialised.
        lifecycleHandlers.add(ActionItem(presenter))
        lifecycleHandlers.add(ActivityAwareHandler(this))
    }

    /**
     * The toolbar's up arrow closes the screen the same way navigateUp does, via
     * finishAfterTransition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                ActivityCompat.finishAfterTransition(this)

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The label is blanked so the progress indicator takes its place, and clicks are blocked while
     * the request runs. INVISIBLE keeps the error view's layout space, so the form does not shift.
     */
    override fun showLoading() {
        findViewById<Button>(R.id.buttonDone)!!.apply {
            isClickable = false
            text = ""
        }
        findViewById<AVLoadingIndicatorView>(R.id.progressBar)!!.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewError)!!.visibility = View.INVISIBLE
    }

    /**
     * Restores the label and hides the spinner but leaves isClickable false, so the button stays
     * inert after success.
     */
    override fun showSuccess() {
        findViewById<Button>(R.id.buttonDone)!!.text = getString(R.string.done_title)
        findViewById<AVLoadingIndicatorView>(R.id.progressBar)!!.visibility = View.INVISIBLE
        DialogHelper.showMessage(this, R.string.username_created_message)
    }

    /**
     * Undoes showLoading: clicks are re-enabled, the label returns and the error message becomes
     * visible.
     */
    override fun showError() {
        findViewById<Button>(R.id.buttonDone)!!.apply {
            isClickable = true
            text = getString(R.string.done_title)
        }
        findViewById<AVLoadingIndicatorView>(R.id.progressBar)!!.visibility = View.INVISIBLE
        findViewById<TextView>(R.id.textViewError)!!.apply {
            visibility = View.VISIBLE
            text = getString(R.string.error_registering)
        }
    }

    /**
     * backgroundTintList can only be set from API 21. On older devices the button is only made
     * unclickable, with no grey tint.
     */
    override fun showUsernameChecking() {
        findViewById<AVLoadingIndicatorView>(R.id.progressBarUsername)!!.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.visibility = View.GONE
        findViewById<TextInputLayout>(R.id.editTextUsernameContainer)!!.error = ""

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<Button>(R.id.buttonDone)!!.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.light_gray))
        }

        findViewById<Button>(R.id.buttonDone)!!.isClickable = false
    }

    /**
     * Like showUsernameAvailable, this restores the primary tint and clickability. It also shows a
     * red cross and puts an error message under the field.
     */
    override fun showUsernameUnavailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<Button>(R.id.buttonDone)!!.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary))
        }

        findViewById<Button>(R.id.buttonDone)!!.isClickable = true
        findViewById<AVLoadingIndicatorView>(R.id.progressBarUsername)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.setImageResource(R.drawable.ic_cross)
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.setColorFilter(ContextCompat.getColor(this, R.color.error_red))
        findViewById<TextInputLayout>(R.id.editTextUsernameContainer)!!.error = getString(R.string.error_username_unavailable)
    }

    /**
     * No error text is set here, because showUsernameChecking already cleared it before the check.
     */
    override fun showUsernameAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<Button>(R.id.buttonDone)!!.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary))
        }

        findViewById<Button>(R.id.buttonDone)!!.isClickable = true
        findViewById<AVLoadingIndicatorView>(R.id.progressBarUsername)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.setImageResource(R.drawable.ic_tick)
        findViewById<ImageView>(R.id.imageViewUsernameIcon)!!.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_light))
    }

    /**
     * The message remains until the next keystroke in this field clears it.
     */
    override fun showUsernameInvalid() {
        findViewById<TextInputLayout>(R.id.editTextUsernameContainer)!!.error = getString(R.string.error_invalid_username)
    }

    override fun showPasswordInvalid() {
        findViewById<TextInputLayout>(R.id.editTextPasswordContainer)!!.error = getString(R.string.error_invalid_password)
    }

    override fun showEmailInvalid() {
        findViewById<TextInputLayout>(R.id.editTextEmailContainer)!!.error = getString(R.string.error_invalid_email)
    }

    /**
     * The presenter's navigation exit; it finishes the activity, running any exit transition.
     */
    override fun navigateUp() {
        ActivityCompat.finishAfterTransition(this)
    }
}
