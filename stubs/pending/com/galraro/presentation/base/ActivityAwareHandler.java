/*
 * Build placeholder until issue 12 brings the real one (presentation.base.ActivityAwareHandler):
 * a lifecycle handler of a screen that does nothing.
 */
package com.galraro.presentation.base;

public class ActivityAwareHandler implements LifecycleHandler {
    public ActivityAwareHandler(BaseActivity activity) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
