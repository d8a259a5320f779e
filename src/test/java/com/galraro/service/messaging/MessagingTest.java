/*
 * Tests the app's Firebase messaging entry points. Push messages are built as the system would
 * deliver them and started on MessagingService; the resulting notifications are read from the
 * shadowed NotificationManager and a tap is followed to the activity it opens. A token refresh
 * before any sign-in must be kept in preferences, and the later tests check that it reaches the
 * server's SyncEndpoints once either the Kotlin splash or the launcher start signs the user in.
 */
package com.galraro.service.messaging;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.galraro.android.host.SyncEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.NadaSplashActivity;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the system hands them to the app's messaging service, and the messaging token. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The started application, used to query the manifest and read notifications.
     */
    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
    }

    /**
     * Arguments come in key and value pairs; an odd count throws on the missing value.
     */
    private void push(String... entries) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (int i = 0; i < entries.length; i += 2) intent.putExtra(entries[i], entries[i + 1]);
        // Confirms the manifest resolves this intent to MessagingService, then creates and starts
        // that service directly with it.
        assertTrue(app.getPackageManager().queryIntentServices(intent, 0).stream()
                .anyMatch(s -> s.serviceInfo.name.equals(MessagingService.class.getName())));
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> shown() {
        // Every notification currently shown, read through the shadowed manager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushShowsItsNotificationAndTheTapOpensTheAppOnItsLink() throws Exception {
        // Title, message and an action link, the full set of keys.
        push("title", "New mix", "message", "Your jazz mix is ready", "action", "nadakita://stations/12");
        Notification notification = shown().get(0);
        assertEquals("New mix", notification.extras.getString(Notification.EXTRA_TITLE));
        // The message is read as a CharSequence, since the text extra need not be a String.
        assertEquals("Your jazz mix is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the tap's PendingIntent and idling the looper records the activity it starts.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NadaSplashActivity.class.getName(), opened.getComponent().getClassName());
        // The push's action link arrives as the data of the opened activity.
        assertEquals(Uri.parse("nadakita://stations/12"), opened.getData());
    }

    @Test
    public void eachPushKeepsItsOwnNotificationWithTheAppNameForATitleAndOnlyAMessageIsShown() {
        // Four pushes: the third has no message and the fourth carries "wzrk_pn", so only the
        // first two are expected on screen.
        push("message", "One", "action", "nadakita://stations/1");
        push("message", "Two");
        push("title", "No message");
        push("message", "CleverTap's own", "wzrk_pn", "true");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shown().size());
        // The shown notifications get ids 10 and 11 in the order they were shown, so each push
        // keeps its own notification.
        assertEquals("One", shadowOf(manager).getNotification(10).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification second = shadowOf(manager).getNotification(11);
        // The second push had no title, so the app's name is used.
        assertEquals(app.getString(com.galraro.android.nada.R.string.app_name), second.extras.getString(Notification.EXTRA_TITLE));
        // With no action link the notification opens nothing.
        assertNull(second.contentIntent);
    }

    /** A token refreshed on a fresh install, before any user: kept, sent nowhere. */
    private String refreshBeforeSignIn() throws Exception {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // Confirms the manifest resolves the token-refresh action to InstanceIdService.
        assertEquals(InstanceIdService.class.getName(), app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(InstanceIdService.class, refresh).create().startCommand(0, 1);
        // The token is kept under "token" in a preferences file named after the package plus
        // "_token_preferences"; the wait ends when it matches.
        AppProcess.runUntil(() -> token.equals(app.getSharedPreferences(app.getPackageName() + "_token_preferences", 0).getString("token", null)));
        return token;
    }

    @Test
    public void aTokenKeptBeforeSignInReachesTheServerOnceTheKotlinSplashSignsIn() throws Exception {
        String token = refreshBeforeSignIn();
        // The splash opened on a station link signs the user in, as in the profile tests' setup.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/12"))).setup();
        // The server keeps a token only for a device of the user who sends it.
        AppProcess.runUntil(() -> AppProcess.server.part(SyncEndpoints.class).messagingTokens.containsValue(token));
    }

    @Test
    public void aTokenKeptBeforeSignInReachesTheServerWhenTheLauncherStartOpensTheHome() throws Exception {
        String token = refreshBeforeSignIn();
        // The launcher start runs with READ_PHONE_STATE already granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Starts the app the way the launcher does, from the package's launch intent.
        AppProcess.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppProcess.runUntil(() -> AppProcess.server.part(SyncEndpoints.class).messagingTokens.containsValue(token));
    }
}
