package com.galraro.presentation.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.webkit.WebView

/** A promotion page, shown from its url; dismissing it goes on. */
class PromotionDialog(context: Context, private val promotionUrl: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(WebView(context).apply { loadUrl(promotionUrl) })
    }
}
