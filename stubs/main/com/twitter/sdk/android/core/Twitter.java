/*
 * Stand-in for Twitter Kit 3's entry point (a sign-in service, not served by the registries).
 * initialize only notes that the kit was set up; no sign-in is made here.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
