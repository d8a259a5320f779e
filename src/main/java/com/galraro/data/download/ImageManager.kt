/*
 * Wraps Picasso in a small builder: with(view) starts a Request on the view's context, load and
 * resize record the URL and target size, and into or loadBitmap start the Picasso load. A null or
 * empty URL makes either call return without loading or calling back, and failures are ignored, so
 * onLoaded runs only on success.
 */
package com.galraro.data.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import javax.inject.Inject
import javax.inject.Singleton

/** Loads the app's images from their URLs into views: with(view).load(url).resize(..).into(imageView). */
@Singleton
class ImageManager @Inject constructor(private val context: Context) {

    /**
     * Each call gives a fresh Request, so URL and size never carry over between loads.
     */
    fun with(view: View) = Request(view.context)

    class Request(private val context: Context) {
        private var url: String? = null
        private var width = 0
        private var height = 0

        fun load(url: String?) = apply { this.url = url }

        fun resize(size: Int) = resize(size, size)

        fun resize(width: Int, height: Int) = apply { this.width = width; this.height = height }

        fun into(view: ImageView, onLoaded: () -> Unit = {}) {
            val path = url?.takeIf { it.isNotEmpty() } ?: return
            val request = Picasso.with(context).load(path)
            // Resizing, with a centre crop, applies only when both sides are positive; resize(0,
            // 100) leaves the image at its own size.
            if (width > 0 && height > 0) request.resize(width, height).centerCrop()
            request.into(view, object : com.squareup.picasso.Callback {
                override fun onSuccess() = onLoaded()
                override fun onError() {}
            })
        }

        fun loadBitmap(onLoaded: (Bitmap) -> Unit) {
            val path = url?.takeIf { it.isNotEmpty() } ?: return
            Picasso.with(context).load(path).into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) = onLoaded(bitmap)
                override fun onBitmapFailed(errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            })
        }
    }
}
