package com.galraro.android.nada;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.host.StubServer;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.PlayerCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new start of the app's process, as a device gives it, with the stand-in server up. */
public final class AppProcess {

    /**
     * This is public so tests can read and clear its request log.
     */
    public static StubServer server;

    /** Robolectric keeps statics between starts; on a device each start is a new process. */
    public static Application start() throws Exception {
        server = StubServer.start();
        // Each of these statics would otherwise carry one test's state into the next one in the
        // same JVM.
        ReflectionHelpers.setStaticField(NetworkConnectivity.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalCache.class, "currentUserLoaded", false);
        GlobalCache.setRouteURL(null);
        OAuthUtil.setAccessTokenModel(null);
        // The timer is stopped before the delegate's fields are cleared below.
        AudioDelegate.stopAuthorisationTimer();
        for (String field : new String[]{"serviceContext", "serviceConnection", "iAudioPlayerService", "iAudioPlayerCallback",
                "audioListener", "playListener", "initialisationListener"}) {
            ReflectionHelpers.setStaticField(AudioDelegate.class, field, null);
        }
        ReflectionHelpers.setStaticField(AudioDelegate.class, "audioServiceConnected", false);
        ReflectionHelpers.setStaticField(PlayerCache.class, "currentStationLoaded", false);
        ReflectionHelpers.setStaticField(PlayerCache.class, "currentTracksLoaded", false);
        ReflectionHelpers.setStaticField(PlayerCache.class, "currentIndex", -1);
        ReflectionHelpers.setStaticField(GlobalCache.class, "serverPort", -1);
        GlobalCache.trackhash = null;
        return RuntimeEnvironment.getApplication();
    }

    public static NadaSplashActivity launch(Intent intent) {
        // setup() runs create, start and resume. Idling then runs whatever the splash posted.
        NadaSplashActivity splash = Robolectric.buildActivity(NadaSplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /** Lets the app and the server work until done holds, for thirty seconds at most. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Real sleeps: Robolectric turns Thread.sleep in app and test code into its own clock.
        boolean there = done.getAsBoolean();
        // 1500 steps of 20 ms give at most 30 seconds.
        for (int step = 0; step < 1500 && !there; step++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            there = done.getAsBoolean();
        }
        assertTrue("the app did not get there in time", there);
    }

    /** The next screen the app started, which must be the given one. */
    public static Intent started(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found, since captured locals must be
        // effectively final.
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The user whose settings the app asked the server for last: the one it signed in. */
    public static int userId() {
        // For "GET /api/v2/users/12/settings", split("/") gives "12" at index 4. The reduce keeps
        // the last match. get() throws if no settings request was made.
        return server.requests.stream().filter(r -> r.matches("GET /api/v2/users/\\d+/settings"))
                .map(r -> Integer.parseInt(r.split("/")[4])).reduce((a, b) -> b).get();
    }

    /** Lets the app take the answers still on their way, so none lands in the next test's process. */
    public static void settle() throws InterruptedException {
        // This stops once the request count has stayed the same for five steps in a row (about 200
        // ms), or after 100 steps of 40 ms (about 4 s). seen starts at -1, so the first step never
        // counts as quiet.
        for (int quiet = 0, seen = -1, step = 0; quiet < 5 && step < 100; step++) {
            int now = AppProcess.server.requests.size();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
            TimeUnit.MILLISECONDS.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
