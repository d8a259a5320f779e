/*
 * Build placeholder until issue 12 brings the shared extensions (presentation.common.extensions):
 * only the members the login and forgot-password screens call.
 */
package com.galraro.presentation.common.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.Toast

fun AppCompatActivity.setupToolbar(toolbar: Toolbar) {
    toolbar.title = title
}

fun Context.showToast(title: String? = null, message: Int? = null) {
    Toast.makeText(this, title ?: message?.let { getString(it) } ?: "", Toast.LENGTH_SHORT).show()
}

inline fun <reified T : Activity> Context.startActivity(intentBy: Intent.() -> Unit = {}) {
    startActivity(Intent(this, T::class.java).apply(intentBy))
}

fun EditText.text(): String = text.toString()

fun Intent.withExtras(vararg pairs: Pair<String, String>): Intent {
    pairs.forEach { putExtra(it.first, it.second) }
    return this
}

fun Toolbar.setUp() {
    title = (context as? Activity)?.title
}

fun Activity.showMessage(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun EditText.textValue(): String = text.toString()
