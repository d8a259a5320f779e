/*
 * Sends tap broadcasts to ClevertapFcmReceiver and checks which activity it starts for each kind
 * of link. The tap helper broadcasts with id "7" and an optional link extra, drains the main
 * looper so the receiver runs, then takes the next started activity and checks that it carries the
 * origin and id extras. The tests change the running tasks of the shadow ActivityManager to show
 * that a link opens the splash when no task exists and LandingActivity once one does. An opaque
 * link goes out as a plain ACTION_VIEW.
 */
package com.clevertap.android.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.NadaSplashActivity;
import com.galraro.presentation.main.view.LandingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A tap on a CleverTap notification, which the SDK hands to ClevertapFcmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ClevertapFcmReceiverTest {

    private static final String LINK = "https://nada.example/stations/12";
    private Application app;

    @Before
    public void newProcess() throws Exception {
        // Each test starts from a reset process, so app statics from an earlier test cannot change
        // where a tap leads.
        app = AppProcess.start();
    }

    private Intent tap(String deepLink) {
        // setClass makes the broadcast explicit, so only this receiver gets it.
        Intent tap = new Intent("com.clevertap.PUSH_EVENT").setClass(app, ClevertapFcmReceiver.class).putExtra("wzrk_id", "7");
        if (deepLink != null) tap.putExtra("wzrk_dl", deepLink);
        app.sendBroadcast(tap);
        // The broadcast is delivered on the main looper; without this idle, no activity would be
        // started yet and opened would be null.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so each tap reads only
        // the start it caused.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("CTPushNotificationReceiver", opened.getStringExtra("wzrk_from"));
        assertEquals("7", opened.getStringExtra("wzrk_id"));
        return opened;
    }

    @Test
    public void aLinkOpensTheLandingScreenWhileTheAppRunsAndTheLauncherOtherwise() {
        Intent opened = tap(LINK);
        assertEquals(NadaSplashActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.parse(LINK), opened.getData());

        // A task whose base activity is the splash makes the app look as if it is already running.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, NadaSplashActivity.class);
        ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE));
        tasks.setTasks(Collections.singletonList(task));
        opened = tap(LINK);
        assertEquals(LandingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.parse(LINK), opened.getData());
    }

    @Test
    public void withoutALinkTheAppStartsAndALinkWithoutASlashGoesToAnyHandler() {
        Intent opened = tap(null);
        assertEquals(NadaSplashActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getData());

        // An opaque URI such as market:details has no "//" part.
        opened = tap("market:details");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market:details"), opened.getData());
        // With no component, the system picks whichever activity handles the view.
        assertNull(opened.getComponent());
    }
}
