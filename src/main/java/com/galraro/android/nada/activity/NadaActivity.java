/*
 * Base activity for player screens, built around a MediaFragmentController. onCreate creates the
 * controller and reports a "player" screen view. It then initialises the controller with this
 * activity, the layout and the subclass's activity id, and calls layout, setActivityTitle and
 * updateCampaign in that order. Pause, resume and back presses are passed to the controller, and
 * the many empty callbacks are defaults for subclasses to override.
 */
package com.galraro.android.nada.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.SignalStrength;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.interfaces.MediaActivityCallback;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.controller.MediaFragmentController;

public abstract class NadaActivity extends TransitionFragmentActivity implements MediaActivityCallback {
    public MediaFragmentController controller = null;

    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void networkStatusChanged(int network, int status) {

    }

    public void mobileStateChanged(SignalStrength signalStrength) {

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because the lifecycle and back handlers below use it.
        controller = new MediaFragmentController();

        // The screen name must be set before the hit is sent, because automatic activity tracking
        // is off.
        Nada.setScreenName("player");
        Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The cast requires every subclass to be a RadioHomeActivity; the subclass hooks run only
        // after the controller is set up.
        controller.initialise((RadioHomeActivity)this, getLayout(), getActivityId());
        layout();
        setActivityTitle();
        updateCampaign();
    }

    protected abstract int getActivityId();

    public void updateCampaign() {

    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public void onBackPressed() {
        // super is not called, so the controller alone decides what Back does.
        controller.backPressed();
    }

    protected abstract void layout();

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        // The controller is paused before the framework pause, and resumed only after the
        // framework resume.
        controller.pauseActivity();

        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        controller.resumeActivity();
    }

    public void playlistsChanged() {
        //Override
    }

    public void setPlayButtons(boolean play) {
        //Override
    }

    public void didStart(StationTracksModel track) {

    }

    public Activity getPopulatingActivity() {
        return this;
    }

    protected abstract void setActivityTitle();
}
