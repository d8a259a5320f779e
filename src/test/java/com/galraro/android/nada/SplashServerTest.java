/*
 * Runs the splash with the phone permission granted against the server that AppProcess starts, and
 * checks the requests it sends, the version dialogs, the failure toasts and the route it keeps.
 * Each test clears the server's request log after start. A second AppProcess.start() inside a test
 * plays a new process on the same device. The After method starts the server again and sets both
 * versions to "1.0.0", undoing a stopped server or changed versions.
 */
package com.galraro.android.nada;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galraro.android.host.StubServer;
import com.galraro.android.util.GlobalCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash flow through the stand-in server, permission granted. */
@RunWith(RobolectricTestRunner.class)
public class SplashServerTest {

    private Application app;
    private Intent started;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        // The permission is granted before launch, so the splash skips its request dialog and goes
        // straight to the server.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppProcess.server.requests.clear();
    }

    @After
    public void serverSettingsBack() throws Exception {
        AppProcess.server = StubServer.start();
        AppProcess.server.minVersion = "1.0.0";
        AppProcess.server.currentVersion = "1.0.0";
    }

    private NadaSplashActivity launch(String link) {
        Intent intent = link == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return AppProcess.launch(intent);
    }

    private void runToHome() throws InterruptedException {
        // The started intent is kept in a field, because a lambda cannot assign a local variable.
        AppProcess.runUntil(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RadioHomeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstLaunchRegistersTheDeviceAndSecondGoesStraightOnToTheRadioHome() throws Exception {
        launch(null);
        runToHome();
        // containsAll ignores order and any extra requests; it only proves that each of the three
        // was sent.
        assertTrue(AppProcess.server.requests.containsAll(java.util.Arrays.asList(
                "PUT /api/v2/users/registerbydevice", "POST /oauth/token", "POST /api/v2/users/me/device")));
        int userId = GlobalCache.getCurrentUser().getUserId();
        // The profile is fetched for the id of the user just registered.
        assertTrue(AppProcess.server.requests.contains("GET /api/v2/users/" + userId + "/profile"));

        // A new process keeps the stored user, so the second launch must not register again and
        // must reuse the same user id.
        AppProcess.start();
        AppProcess.server.requests.clear();
        launch(null);
        runToHome();
        assertFalse(AppProcess.server.requests.contains("PUT /api/v2/users/registerbydevice"));
        assertEquals(userId, (int) GlobalCache.getCurrentUser().getUserId());
    }

    @Test
    public void aVersionReplyWithoutVersionsGoesOnToTheRadioHome() throws Exception {
        // With both versions null, the splash still goes on to the home screen.
        AppProcess.server.minVersion = null;
        AppProcess.server.currentVersion = null;
        launch(null);
        runToHome();
    }

    private String dialogTitle() throws InterruptedException {
        // The dialog appears only after the version reply, so the test waits for it to show.
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read in one of two ways: from an AlertDialog through its shadow, or from
        // the alertTitle view of any other dialog.
        return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle().toString()
                : ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void versionBelowTheMinimumForcesTheUpdateAndANewerOneOffersIt() throws Exception {
        AppProcess.server.minVersion = "2.0.0";
        launch(null);
        assertEquals(app.getString(R.string.label_forced_update_title), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        AppProcess.start();
        // With the minimum back at "1.0.0" there is no forced update; the higher current version
        // then offers one.
        AppProcess.server.minVersion = "1.0.0";
        AppProcess.server.currentVersion = "1.5.0";
        launch(null);
        assertEquals(app.getString(R.string.label_new_update_title), dialogTitle());
    }

    @Test
    public void serverDownToastsTheGrantAndVersionFailuresAndCloses() throws Exception {
        // With the server stopped, both the grant call and the version call fail, and each failure
        // shows its own toast before the splash finishes.
        StubServer.stop();
        NadaSplashActivity splash = launch(null);
        AppProcess.runUntil(() -> ShadowToast.showedToast(app.getString(R.string.title_error_authentication))
                && ShadowToast.showedToast(app.getString(R.string.error_unknown)));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void linkAndShortLinkAreKeptAsTheRouteForTheHomeScreen() throws Exception {
        launch("nadakita://stations/12/play");
        runToHome();
        assertEquals("stations/12/play", GlobalCache.getRouteURL());

        AppProcess.start();
        // The short link is mapped on the server, so the splash can only reach "stations/34" by
        // asking the server to expand it.
        AppProcess.server.shortLinks.put("https://clk.lt/ab1", "nadakita://stations/34");
        launch("https://clk.lt/ab1");
        runToHome();
        assertEquals("stations/34", GlobalCache.getRouteURL());
    }
}
