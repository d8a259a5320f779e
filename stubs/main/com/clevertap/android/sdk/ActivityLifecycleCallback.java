/*
 * Stand-in for CleverTap's lifecycle hook (an engagement and push SDK; the served versions need
 * AndroidX). Registering does nothing: no event is recorded or sent.
 */
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {

    public static synchronized void register(Application application) {
    }
}
