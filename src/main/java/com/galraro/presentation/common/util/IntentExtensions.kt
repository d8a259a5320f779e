package com.galraro.presentation.common.util

import android.content.Intent
import com.galraro.presentation.common.extensions.addExtras

/** Extras for an intent, each of the type its value has. */
object IntentExtensions {

    fun putExtras(intent: Intent, vararg pairs: Pair<String, Any?>): Intent = intent.addExtras(*pairs)
}

/**
 * Same as IntentExtensions.putExtras, written as an extension on the intent.
 */
fun Intent.putPairs(vararg pairs: Pair<String, Any?>): Intent = addExtras(*pairs)
