/*
 * Stand-in for Anko's text-change listener DSL (Anko is not served by the registries): the
 * members the profile screens call, with Anko's names; each registered block hears its event.
 */
package org.jetbrains.anko.sdk25.listeners

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) {
    addTextChangedListener(__TextWatcher().apply(init))
}

class __TextWatcher : TextWatcher {
    private var changed: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var after: ((Editable?) -> Unit)? = null

    fun onTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) { changed = listener }
    fun afterTextChanged(listener: (Editable?) -> Unit) { after = listener }

    /**
     * No beforeTextChanged block can be set here, unlike Anko.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { changed?.invoke(s, start, before, count) }
    override fun afterTextChanged(s: Editable?) { after?.invoke(s) }
}
