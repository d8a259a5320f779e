package com.galraro.android.nada;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.host.AppHost;
import com.galraro.android.host.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The radio home screen as the splash opens it for this device's user, with the server up. */
final class RadioHome {

    /**
     * Order matters: the server restarts first, the player service state is cleared, and the new
     * device id is set, all before the splash is launched.
     */
    static RadioHomeActivity open() throws Exception {
        // A fresh server: no settings (versions, services down) of earlier tests.
        StubServer.stop();
        Application app = AppProcess.start();
        // The player service of an earlier start is gone with its process.
        ReflectionHelpers.setStaticField(AudioDelegate.class, "audioServiceConnected", false);
        // Without this reset, the delegate would see a connection from an earlier test as still
        // bound.
        ReflectionHelpers.setStaticField(AudioDelegate.class, "serviceConnection", null);
        // Each opening is on a device of its own: a new user at the server, whatever tests ran before.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("35" + System.nanoTime());
        AppHost.bindServices(app);
        // Granted before the launch, so the splash starts with both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        AppProcess.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] home = new Intent[1];
        // The splash starts the home screen itself; its intent is polled for until it appears.
        AppProcess.runUntil(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The home is built with the splash's own intent, so whatever the splash passed still
        // reaches it.
        RadioHomeActivity activity = Robolectric.buildActivity(RadioHomeActivity.class, home[0]).setup().get();
        // Runs the main-thread work that setup posted before the screen is handed to a test.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a view of the screen, as a finger would, and lets the app answer. */
    static void tap(View view) {
        view.performClick();
        // Runs the work the click posted, so callers can check its effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
