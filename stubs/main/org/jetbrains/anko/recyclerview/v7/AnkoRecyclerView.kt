/* Stand-in for Anko's recyclerView (see org/jetbrains/anko/AnkoLayouts.kt). */
package org.jetbrains.anko.recyclerview.v7

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import org.jetbrains.anko.addNew

inline fun ViewGroup.recyclerView(init: RecyclerView.() -> Unit): RecyclerView = addNew(RecyclerView(context), init)
