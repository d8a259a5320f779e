/*
 * Application subclass whose startup runs the SugarApp base setup first, then registers
 * TunedApplicationLifecycleHandler to receive every activity's lifecycle events.
 */
package com.galraro.android.activity;

import android.content.Context;

import com.orm.SugarApp;

public class TunedApplication extends SugarApp {


    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new TunedApplicationLifecycleHandler());
    }
}
