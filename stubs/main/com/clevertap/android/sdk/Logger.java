/*
 * Stand-in for CleverTap's logger (see CleverTapAPI): its messages go to the log at verbose level.
 */
package com.clevertap.android.sdk;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    /**
     * This logs at every debug level, unlike CleverTap, which logs verbose messages only above
     * INFO.
     */
    public static void v(String message) {
        Log.v("CleverTap", message);
    }

    public static void v(String message, Throwable t) {
        Log.v("CleverTap", message, t);
    }
}
