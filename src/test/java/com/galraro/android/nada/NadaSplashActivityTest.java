/*
 * Launches the splash through the launcher intent that the package manager resolves, and checks
 * how it handles the phone-state permission and the network. Each test gets a reset process.
 * Without the permission, the splash shows a request dialog whose positive button asks the system
 * for it, and a denied result finishes the splash. With the permission granted but no active
 * network, it shows a no-network dialog whose neutral button finishes it.
 */
package com.galraro.android.nada;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app, as the launcher starts it through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class NadaSplashActivityTest {

    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
    }

    private NadaSplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the intent first shows that the manifest routes the launcher to the splash,
        // not just that the splash can be built.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(NadaSplashActivity.class.getName(), resolved.activityInfo.name);
        return AppProcess.launch(launcher);
    }

    @Test
    public void launcherStartsNadaSplashWhichAsksForThePhonePermission() {
        // The application object comes from the manifest, so this checks that the manifest
        // declares Nada.
        assertTrue(app instanceof Nada);
        NadaSplashActivity splash = launch();

        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.device_permission_request), shadowOf(request).getMessage().toString());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling runs it before the requested
        // permission is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedWithoutNetworkShowsTheNoNetworkDialogWhoseQuitCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A null active network info means the device has no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NadaSplashActivity splash = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_no_network), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheSplash() {
        NadaSplashActivity splash = launch();
        // Calls the result callback directly with a denial, as the system would after the user
        // refuses.
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
    }
}
