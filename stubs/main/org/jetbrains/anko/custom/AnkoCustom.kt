/* Stand-in for Anko's ankoView (see org/jetbrains/anko/AnkoLayouts.kt): any view made by the factory. */
package org.jetbrains.anko.custom

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.addNew

/**
 * Ignores theme; Anko themes the view's context with it.
 */
inline fun <T : View> ViewGroup.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T =
        addNew(factory(context), init)
