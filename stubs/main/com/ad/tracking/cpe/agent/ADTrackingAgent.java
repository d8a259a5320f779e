/*
 * Stand-in for the agent of the ad-tracking CPE SDK (an ad service, shipped as a jar that no
 * registry serves): nothing is reported anywhere. A completed action is kept in the SDK's own
 * preferences as the last request, pending while there is no network, which MyNetChange reads
 * to retry it once a connection comes back.
 */
package com.ad.tracking.cpe.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ADTrackingAgent {

    private static final String TAG = "ADTrackingAgent";
    private static final String PREFS = "SharedPrefKey";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Clears the last request; shouldCheck says whether a retry is still pending. */
    public static void resetData(Context context, boolean shouldCheck) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("LastReqMerchantId")
                .remove("LastReqAdId")
                .remove("LastReqIsDebug")
                .putBoolean("LastReqShouldCheck", shouldCheck)
                .apply();
    }

    public static void completed(Context context, String merchantId, String adId, boolean debug) {
        boolean connected = isNetworkConnected(context);
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit()
                .putString("LastReqMerchantId", merchantId)
                .putString("LastReqAdId", adId)
                .putBoolean("LastReqIsDebug", debug)
                .putBoolean("LastReqShouldCheck", !connected)
                .apply();
        Log.d(TAG, "completed " + merchantId + "/" + adId + (connected ? "" : " (pending: no network)"));
    }
}
