/*
 * Robolectric tests of the downloads screen's offline mode: the offline button's label and
 * visibility, the up arrow, blocked back and the forced return online. The setup starts the app
 * process and runs the splash on a station link until it starts its next screen. It also keeps the
 * connectivity service and its active network, so that network(boolean) can switch between that
 * network and none and then broadcast the change. open() builds a fresh screen with a chosen
 * task-root flag. Downloads and the offline start time are written into shared preferences before
 * a new screen is opened.
 */
package com.galraro.presentation.mydownloads;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.mydownloads.view.MyDownloadsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads screen's offline mode, for a user the Kotlin splash signed in. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {

    private Application app;
    private ConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void signedIn() throws Exception {
        app = AppProcess.start();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/12"))).setup();
        // Polls until the splash has started its next screen; getNextStartedActivity removes each
        // start it returns, so the later check for the restart intent sees only starts made after
        // this setup.
        AppProcess.runUntil(() -> shadowOf(app).getNextStartedActivity() != null);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so network(true) can put back the very network the setup found.
        online = connectivity.getActiveNetworkInfo();
    }

    /** Going online marks the splash's start as handled, for the whole process. */
    @After
    public void splashUnmarked() {
        SplashActivity.Companion.setHandled(false);
    }

    private MyDownloadsActivity open(boolean taskRoot) {
        ActivityController<MyDownloadsActivity> controller =
                Robolectric.buildActivity(MyDownloadsActivity.class, new Intent(app, MyDownloadsActivity.class));
        // Set on the unbuilt activity, before setup() drives its lifecycle, so the screen sees
        // this value from its first callback.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        return controller.setup().get();
    }

    private static boolean homeUp(MyDownloadsActivity screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private void network(boolean on) {
        // No active network is how the screen is told the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
        // The broadcast and the looper idle together deliver the change to the screen before the
        // caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String button(MyDownloadsActivity screen) {
        return ((TextView) screen.findViewById(R.id.buttonOffline)).getText().toString();
    }

    @Test
    public void offlineTheScreenSaysSoAndGoingOnlineStartsTheAppAnew() {
        // Offline and opened as the task's root, the screen offers no up arrow and its button
        // names the missing network.
        network(false);
        MyDownloadsActivity screen = open(true);
        assertEquals(app.getString(R.string.no_network_button), button(screen));
        assertFalse(homeUp(screen));

        // Once the network returns, the same button invites going online, and its tap restarts the
        // splash in a new, cleared task.
        network(true);
        assertEquals(app.getString(R.string.go_online_button), button(screen));
        screen.findViewById(R.id.buttonOffline).performClick();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }

    @Test
    public void theDownloadsAreListedAndTheAppGoesOfflineOnlyWithThemAndBackIsBlockedTillOnlineAndTooLongOfflineAsksToGoOnline() {
        // With no downloads saved yet, the offline button is hidden.
        assertEquals(View.GONE, open(false).findViewById(R.id.buttonOffline).getVisibility());

        // One saved station download, written synchronously with commit so the screen opened next
        // can list it.
        app.getSharedPreferences(app.getPackageName() + "_downloads", Context.MODE_PRIVATE).edit().putString("products",
                "[{\"productId\":10,\"productType\":\"STATION\",\"name\":\"Jazz Nights\",\"trackIds\":[13],"
                        + "\"totalTracks\":1,\"failedTracks\":0,\"queue\":[]}]").commit();
        MyDownloadsActivity screen = open(false);
        java.util.ArrayList<View> held = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the name, so exactly one listed
        // row is expected.
        screen.getWindow().getDecorView().findViewsWithText(held, "Jazz Nights", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, held.size());
        assertTrue(homeUp(screen));
        assertEquals(app.getString(R.string.go_offline_button), button(screen));
        // Going offline drops the up arrow; back is then refused with a toast, and the screen
        // keeps running until the button is tapped again.
        screen.findViewById(R.id.buttonOffline).performClick();
        assertFalse(homeUp(screen));
        screen.onBackPressed();
        assertEquals(app.getString(R.string.offline_back_message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.buttonOffline).performClick();
        assertTrue(homeUp(screen));
        assertEquals(app.getString(R.string.go_offline_button), button(screen));

        // An offline start time of 0 makes the next screen open with the non-cancelable
        // force-online dialog, whose positive button brings a fresh screen back online with its up
        // arrow.
        app.getSharedPreferences(app.getPackageName() + "_offline", Context.MODE_PRIVATE).edit().putString("offline_since", "0").commit();
        open(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.force_online_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(homeUp(open(false)));
    }
}
