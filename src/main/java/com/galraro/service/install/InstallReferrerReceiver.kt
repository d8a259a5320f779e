/*
 * Saves the referrer extra of an install broadcast, when present, then passes the same intent to
 * the Google Analytics campaign receiver whether or not a referrer came.
 */
package com.galraro.service.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.analytics.CampaignTrackingReceiver
import com.galraro.common.AppLogger
import com.galraro.data.device.DeviceReferrerStore

class InstallReferrerReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val referrer = intent.getStringExtra("referrer")
    AppLogger.debug("Received referral: $referrer")
    if (referrer != null) {
      DeviceReferrerStore(context).saveReferrer(referrer)
    }
    CampaignTrackingReceiver().onReceive(context, intent)
  }

  companion object
}
