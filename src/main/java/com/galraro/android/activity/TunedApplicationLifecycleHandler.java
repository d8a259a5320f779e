package com.galraro.android.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks registered once by TunedApplication. Nothing in the app asks for
 * the foreground state or the current activity, so no event needs any work here.
 */
public class TunedApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * The interface declares all seven callbacks, so each gets an empty body. A body added here
     * runs for every activity in the app, because the handler is registered once.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
