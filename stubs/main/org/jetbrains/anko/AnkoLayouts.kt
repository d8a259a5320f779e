/*
 * Stand-in for the Anko layout DSL members the content view calls (Anko is not served by the
 * registries): plain views made, initialised and added to their parent, and lparams giving each
 * child the layout parameters of the group it sits in.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** A vertical LinearLayout whose children take LinearLayout parameters through lparams. */
open class _LinearLayout(context: Context) : LinearLayout(context) {
    /**
     * Every _LinearLayout is vertical here; Anko sets vertical only in verticalLayout.
     */
    init {
        orientation = VERTICAL
    }

    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/** A FrameLayout whose children take FrameLayout parameters through lparams. */
open class _FrameLayout(context: Context) : FrameLayout(context) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }

    fun <T : View> T.lparams(width: Int, height: Int, gravity: Int,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height, gravity).apply(init)
        return this
    }
}

/** Makes the view, runs its setup, then adds it to this group. */
inline fun <T : View> ViewGroup.addNew(view: T, init: T.() -> Unit): T {
    view.init()
    addView(view)
    return view
}

inline fun ViewGroup.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout = addNew(_LinearLayout(context), init)

inline fun ViewGroup.frameLayout(init: _FrameLayout.() -> Unit): _FrameLayout = addNew(_FrameLayout(context), init)

inline fun ViewGroup.imageView(init: ImageView.() -> Unit): ImageView = addNew(ImageView(context), init)

inline fun ViewGroup.textView(init: TextView.() -> Unit): TextView = addNew(TextView(context), init)

inline fun ViewGroup.textView(text: Int, init: TextView.() -> Unit): TextView =
        addNew(TextView(context).apply { setText(text) }, init)

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

/**
 * Reading gives the current color here; Anko's getter throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Anko's image property of an ImageView (the expanded player's blurred art). */
var ImageView.imageBitmap: android.graphics.Bitmap?
    get() = (drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
    set(value) = setImageBitmap(value)
