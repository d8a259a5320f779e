/*
 * Splits the install referrer extra into its utm_source and utm_campaign values and saves them
 * through PreferenceUtils only when both are found. It then passes the same intent to the Google
 * Analytics campaign receiver.
 */
package com.galraro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.galraro.android.util.PreferenceUtils;

import java.net.URLDecoder;

/**
 * Receives the referrer from the Play Store. The referrer is stored in {@link
 * PreferenceUtils}.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerReceiver";

    @Override
    public void 	onReceive(Context context, Intent intent) {
        try {
            if (intent.hasExtra("referrer")) {
                String utmSource = null;
                String utmCampaign = null;
                String referrer = intent.getStringExtra("referrer");
                // Each '&'-separated piece is split on '=' and its key URL-decoded. A key that
                // merely contains utm_source or utm_campaign matches, and a later match replaces
                // an earlier one. Example: 'utm_source=a%20b&utm_campaign=x' gives source 'a b'
                // and campaign 'x'.
                String[] referrerValues = referrer.split("&");
                for (String referrerValue : referrerValues) {
                    String[] pairs = referrerValue.split("=");
                    if (URLDecoder.decode(pairs[0]).contains("utm_source")) {
                        utmSource = URLDecoder.decode(pairs[1]);
                    } else if (URLDecoder.decode(pairs[0]).contains("utm_campaign")) {
                        utmCampaign = URLDecoder.decode(pairs[1]);
                    }
                }
                if (utmSource != null && utmCampaign != null) {
                    Log.d(TAG, "referrer: " + utmSource + " - " + utmCampaign);
                    PreferenceUtils.setUtmSource(context, utmSource);
                    PreferenceUtils.setUtmCampaign(context, utmCampaign);
                }
            }
        } catch (Exception e) {
        }

        //Send to GA
        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        // This runs after the try block, so the analytics receiver gets the intent even when
        // parsing threw or no referrer was present.
        campaignTrackingReceiver.onReceive(context, intent);
    }

}
