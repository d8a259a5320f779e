package com.galraro.presentation.advertising.dialog

import android.app.Dialog
import android.content.Context
import com.galraro.android.nada.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/** A dialog with one banner ad of the app's ad unit. */
class AdDialog(context: Context) : Dialog(context) {
    init {
        // The banner is built and starts loading when the dialog is constructed, before it is ever
        // shown.
        setContentView(AdView(context).apply {
            adSize = AdSize.BANNER
            adUnitId = context.getString(R.string.offline_ad_unit_id)
            loadAd(AdRequest.Builder().build())
        })
    }
}
