/*
 * Drives the app's widget, boot, push, install-referrer and network receivers inside a Robolectric
 * process that AppProcess starts fresh before each test and settles after it. One helper fills the
 * player's cache as if a station had been played, and another hands every service command queued
 * by the widget to a real AudioPlayerService, idling the main looper after each one. Each test
 * sets state up, triggers a receiver or widget click, and then checks the widget views, started
 * activities, broadcasts, notifications, preferences or the server's recorded requests.
 */
package com.galraro.android.nada;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ad.tracking.cpe.agent.MyNetChange;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.nada.widget.ConnectivityDialog;
import com.galraro.android.nada.widgetprovider.clock.NadaWidgetProviderClock;
import com.galraro.android.nada.widgetprovider.clock.PhoneBootCompleteReceiver;
import com.galraro.android.nada.widgetprovider.clock.UpdateUITask;
import com.galraro.android.receiver.InstallReferrerReceiver;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.service.FirebaseService;
import com.galraro.android.service.IAudioPlayerService;
import com.galraro.android.service.NotificationIntentService;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.PreferenceUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, boot, push messages, the install referrer and the network receivers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetReceiversTest {

    /**
     * The application of the process started for the current test; it is replaced before every
     * test.
     */
    private Application app;

    @After
    public void settle() throws InterruptedException {
        // Lets AppProcess wait out the process's outstanding work before the next test starts a
        // new process.
        AppProcess.settle();
    }

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
    }

    private void idle() {
        // Runs the tasks posted to the main looper so far, so handler work such as widget updates
        // takes effect before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The station and tracks a played station leaves in the player's cache. */
    private void stationPlayed() {
        // Station id 5 is what the like click later sends its vote to, giving the stations/5/vote
        // request the first test waits for.
        StationModel station = new Gson().fromJson("{\"StationId\":5,\"Name\":[{\"Language\":\"en\",\"Value\":\"Jazz Malam\"}]}", StationModel.class);
        // Two tracks with ids 11 and 12, which is why the play-token pattern accepts either 11 or
        // 12 as the track segment.
        List<StationTracksModel> tracks = new Gson().fromJson("[{\"StationTrackId\":1,\"TrackId\":11,\"Track\":{\"TrackId\":11,\"Name\":\"Senja\"}},"
                + "{\"StationTrackId\":2,\"TrackId\":12,\"Track\":{\"TrackId\":12,\"Name\":\"Fajar\"}}]", new TypeToken<List<StationTracksModel>>() { }.getType());
        PlayerCache.setCurrentStation(station, app);
        PlayerCache.setCurrentTracks(tracks, app);
        // Index 0 makes the first track the current one.
        PlayerCache.setCurrentIndex(0, app);
    }

    /** Hands the service command the widget sent to the running player service, as the system does. */
    private void deliverTo(AudioPlayerService service) {
        // The queue is reread after every delivery, so commands that a delivered command queues in
        // turn are handed over too, until none remain.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(command, 0, 1);
            // Idles after each command so work it posted runs before the next command arrives.
            idle();
        }
    }

    @Test
    public void theWidgetShowsThePlayingStationAndItsButtonsReachThePlayerService() throws Exception {
        // Built and created directly because Robolectric only records startService intents;
        // deliverTo feeds them to this instance.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        stationPlayed();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The cache is filled before the widget is created, so any commands the provider queues on
        // creation already see the played station.
        int widgetId = widgets.createWidget(NadaWidgetProviderClock.class, R.layout.widget_layout_v3);
        deliverTo(service);
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Jazz Malam", ((TextView) widget.findViewById(R.id.title)).getText().toString());

        // Cleared so the later checks see only the requests caused by the three button clicks.
        AppProcess.server.requests.clear();
        for (int button : new int[]{R.id.like_button, R.id.skip_button, R.id.play_button}) {
            // The view is fetched again on each pass because the previous command may have redrawn
            // the widget.
            widgets.getViewFor(widgetId).findViewById(button).performClick();
            idle();
            deliverTo(service);
        }
        // Like votes for the station's track; play asks for the track's play token (the catalogue's endpoints).
        AppProcess.runUntil(() -> AppProcess.server.requests.contains("PUT /api/v2/stations/5/vote")
                && AppProcess.server.requests.toString().matches("(?s).*POST /api/v2/plays/\\d+/1[12]/token.*"));
    }

    @Test
    public void thePlayerServiceStoppingSetsTheWidgetBackWithoutOpeningTheApp() throws Exception {
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        stationPlayed();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(NadaWidgetProviderClock.class, R.layout.widget_layout_v3);
        deliverTo(service);
        ((IAudioPlayerService) service.onBind(null)).widgetUpdate();
        service.onDestroy();
        // The test waits until UpdateUITask's static isUpdating counter drops back to zero, i.e.
        // the widget update started by widgetUpdate and onDestroy has finished.
        AppProcess.runUntil(() -> (int) ReflectionHelpers.getStaticField(UpdateUITask.class, "isUpdating") == 0);
        idle();
        // Resetting the widget must not open any screen, so no activity may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openStartsTheAppAndAfterBootTheWidgetIsUpdatedAndTheCacheCleared() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(NadaWidgetProviderClock.class, R.layout.widget_layout_v3);
        // With nothing played yet, tapping initLayout opens the splash screen.
        widgets.getViewFor(widgetId).findViewById(R.id.initLayout).performClick();
        idle();
        assertEquals(NadaSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The cache is filled only after the tap, so the boot receiver has tracks to clear.
        stationPlayed();
        new PhoneBootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The last broadcast is the one the boot receiver sent; its first widget id must be the
        // widget created above.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(widgetId, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertNull(PlayerCache.getCurrentTracks(app));
    }

    @Test
    public void aPushMessageShowsANotificationWhoseTapOpensTheAppOnItsLink() throws Exception {
        // The message starts the process: no screen or widget ran in it before the application.
        ReflectionHelpers.setStaticField(ApplicationInterfaceUtils.class, "handsetPackageName", null);
        // onCreate is run again after clearing the static, so the application initialises as it
        // would on a fresh start.
        app.onCreate();
        Bundle data = new Bundle();
        data.putString("message", "Jazz Malam is live");
        data.putString("action", "stations/5/play");
        FirebaseService push = Robolectric.buildService(FirebaseService.class).create().get();
        push.onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("Jazz Malam is live", shadowOf(shown).getContentText().toString());

        // The notification's PendingIntent targets NotificationIntentService, not an activity;
        // running that service is what opens the splash and stores the route.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationIntentService.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildService(NotificationIntentService.class, tapped).create().startCommand(0, 1);
        assertEquals(NadaSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The message's action string becomes the route the app opens.
        assertEquals("stations/5/play", GlobalCache.getRouteURL());
    }

    @Test
    public void theInstallReferrerKeepsTheCampaignOnlyWithBothValues() {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // The referrer value is URL-encoded, so %20 must come back as a space in the stored
        // campaign.
        install.putExtra("referrer", "utm_source=radio_ads&utm_campaign=ramadan%20promo");
        new InstallReferrerReceiver().onReceive(app, install);
        assertEquals("radio_ads", PreferenceUtils.getUtmSource(app));
        assertEquals("ramadan promo", PreferenceUtils.getUtmCampaign(app));

        // A referrer without utm_campaign changes nothing, so the source saved from the first
        // referrer stays.
        install.putExtra("referrer", "utm_source=other");
        new InstallReferrerReceiver().onReceive(app, install);
        assertEquals("radio_ads", PreferenceUtils.getUtmSource(app));
    }

    @Test
    public void aConnectivityChangeReachesTheAdAgentAndClosesTheConnectivityDialogOnceItCanStream() throws Exception {
        RadioHomeActivity home = RadioHome.open();
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        // Starts with no active network, so the dialog has a change to wait for.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        boolean[] dismissed = new boolean[1];
        // Subclassed only to record the dismissal callback as a flag.
        ConnectivityDialog dialog = new ConnectivityDialog(home) {
            @Override
            public void dismissed(boolean playbackComplete) {
                dismissed[0] = true;
            }
        };
        // Pending ad-check state: after a usable connection the check flag must be cleared while
        // the merchant id stays.
        app.getSharedPreferences("SharedPrefKey", 0).edit().putBoolean("LastReqShouldCheck", true)
                .putString("LastReqMerchantId", "m1").putString("LastReqAdId", "a1").commit();

        // a mobile network while mobile data is off still cannot stream: the dialog stays
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFERENCE_USE_3G", false).commit();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // Sent through the application so every registered connectivity receiver gets it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(dismissed[0]);

        // Wi-Fi streams whatever the mobile-data preference says, so this change must dismiss the
        // dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(dismissed[0]);
        // The read defaults to true, so a false result proves the flag was written as false rather
        // than removed.
        assertFalse(app.getSharedPreferences("SharedPrefKey", 0).getBoolean("LastReqShouldCheck", true));
        assertEquals("m1", app.getSharedPreferences("SharedPrefKey", 0).getString("LastReqMerchantId", null));
    }
}
