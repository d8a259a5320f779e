/*
 * Stand-in for Google Mobile Ads (an ad service; the served versions need AndroidX). It keeps the
 * app id it is initialized with; no ad is requested.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String applicationId;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
