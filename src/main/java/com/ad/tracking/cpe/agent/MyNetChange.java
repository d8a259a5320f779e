/*
 * Reacts to connectivity broadcasts: once ADTrackingAgent reports a network, it reads a stored
 * flag and saved request values from shared preferences, and if the flag is set it resets agent
 * data and calls completed again with those values.
 */
package com.ad.tracking.cpe.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MyNetChange extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(ADTrackingAgent.isNetworkConnected(context)){

            SharedPreferences sp = context.getSharedPreferences("SharedPrefKey", Context.MODE_MULTI_PROCESS|Context.MODE_MULTI_PROCESS);
            // These defaults remain if reading preferences throws, so a failed read leads to the
            // branch that does nothing.
            boolean shouldCheck = false;
            boolean debug = false;
            String merchantId = "";
            String adId = "";

            try{
                shouldCheck = sp.getBoolean("LastReqShouldCheck", false);
                debug = sp.getBoolean("LastReqIsDebug", false);
                merchantId = sp.getString("LastReqMerchantId", "");
                adId = sp.getString("LastReqAdId", "");

            }catch (Exception ex){
                Log.e("NetworkChange", "Get Data Failed:" + ex.getMessage());
            }

            Log.v("NetworkChange", "Network connected.");

            if(shouldCheck){
                Log.v("NetworkChange", "Recall complete");

                // The reset runs before completed is called with the restored merchant and ad ids.
                ADTrackingAgent.resetData(context, false);
                ADTrackingAgent.completed(context, merchantId, adId, debug);
            }else{
                Log.v("NetworkChange", "Do not anything");
            }
        }
    }
}
