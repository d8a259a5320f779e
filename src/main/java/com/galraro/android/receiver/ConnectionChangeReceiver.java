package com.galraro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for android.net.conn.CONNECTIVITY_CHANGE; tells its subclass which kind of network,
 * if any, is now connected.
 */
public abstract class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        // A network that exists but is not connected, for example while it is still connecting, is
        // reported as disconnected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            disconnected();
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobileAvailable(networkInfo);
        } else {
            // Wi-Fi, Ethernet and the like: any connection that is not a mobile one.
            wifiAvailable(networkInfo);
        }
    }

    /**
     * No network is connected.
     */
    public abstract void disconnected();

    /**
     * A connection other than a mobile one (Wi-Fi, Ethernet) is connected.
     */
    public abstract void wifiAvailable(NetworkInfo wifiNetworkInfo);

    /**
     * A mobile data connection is connected.
     */
    public abstract void mobileAvailable(NetworkInfo mobileNetworkInfo);
}
