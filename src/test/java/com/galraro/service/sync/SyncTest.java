/*
 * Starts a fresh app process, opens SplashActivity with a station link, and waits until the splash
 * starts its next activity. It then binds to the sync service the app started and records the name
 * of each listener callback in events. Each test asks the service to sync products, waits with
 * AppProcess.runUntil until a callback name shows up, and then checks the order of the callbacks,
 * the controller's kept products and their files. Tests that change the shared server or the
 * network put it back before they return.
 */
package com.galraro.service.sync;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galraro.android.host.RadioEndpoints;
import com.galraro.android.host.SyncEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.mydownloads.view.MixesFragment;
import com.galraro.presentation.mydownloads.view.MyDownloadsActivity;
import com.galraro.service.sync.controller.SyncController;
import com.galraro.service.sync.model.ErrorStrategy;
import com.galraro.service.sync.model.SyncStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Products kept offline by the sync service the app starts, as a bound client asks for them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private ServiceController<SyncServiceImpl> started;
    private SyncServiceImpl service;
    /**
     * Synchronized so that each add from the listener proxy and each contains check in the waits
     * happens under the list's lock, whichever thread makes it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Signs this device's user in through the Kotlin splash, then binds to the sync service the app started. */
    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/12"))).setup();
        AppProcess.runUntil(() -> shadowOf(app).getNextStartedActivity() != null);
        Intent intent;
        // Takes started services in order, skipping every intent that does not name
        // SyncServiceImpl.
        do intent = shadowOf(app).getNextStartedService();
        while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(SyncServiceImpl.class.getName()));
        started = Robolectric.buildService(SyncServiceImpl.class, intent).create();
        // The binder is cast to SyncBinder to reach the service object itself, so tests call it
        // directly rather than through IPC.
        service = (SyncServiceImpl) ((BaseSyncService.SyncBinder) started.get().onBind(intent)).getService();
        // The proxy ignores the arguments, so the tests check only which callbacks fired and in
        // what order; returning null suits void callbacks.
        service.addListener((SyncStatusListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SyncStatusListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
    }

    @After
    public void unbind() {
        // Destroying the controller ends the service after each test, so the next test's
        // newProcess creates its own.
        started.destroy();
    }

    @SafeVarargs
    private static <T> List<T> expected(T... items) {
        // Arrays.asList gives a List, so assertEquals compares element by element with the
        // synchronized events list.
        return Arrays.asList(items);
    }

    @Test
    public void aProductsTracksDownloadWithProgressAndTheDownloadsScreenShowsIt() throws Exception {
        service.startProductSync(10, false, ErrorStrategy.SKIP_TRACK);
        AppProcess.runUntil(() -> events.contains("onSyncCompleted"));
        String progress = "onSyncProgressUpdate";
        // There are six progress updates, as many as the track ids checked below.
        assertEquals(expected("onSyncStart", "onSyncListChanged", "onSyncProductStart", progress, progress, progress, progress,
                progress, progress, "onSyncProductComplete", "onSyncCompleted"), events);
        SyncController controller = service.getController();
        SyncStatus jazz = controller.syncedProducts().get(0);
        assertEquals("Jazz Nights", jazz.getName());
        assertEquals(expected(13, 14, 15, 16, 17, 18), jazz.getTrackIds());
        for (int track : jazz.getTrackIds()) {
            // Each stored track file must match, byte for byte, the audio the radio endpoints
            // serve for that id.
            assertArrayEquals(RadioEndpoints.audio(track), Files.readAllBytes(controller.trackFile(track).toPath()));
        }
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class, new Intent(app, MyDownloadsActivity.class)).setup().get();
        ViewPager pages = downloads.findViewById(R.id.viewpager);
        assertEquals("Mixes", pages.getAdapter().getPageTitle(1));
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            // A child that is a MixesFragment must show the product name and track count as its
            // first text; any other child must show the empty-downloads string.
            assertEquals(page instanceof MixesFragment ? "Jazz Nights · 6 tracks" : app.getString(R.string.downloads_empty), texts(page).get(0));
        }
    }

    /** The texts a page shows, in order. */
    public static List<String> texts(View view) {
        // Depth-first, parent before children. For example, a layout holding TextView "A" and then
        // a group holding TextView "B" gives ["A", "B"]. Buttons count too, because they are
        // TextViews.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // The loop condition exits at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void withoutNetworkTheSyncWaitsAndACancelledProductIsNotKept() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored before the sync resumes.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the connectivity receivers run, so the sync is already
        // stopped when product 9 is requested.
        shadowOf(Looper.getMainLooper()).idle();
        service.startProductSync(9, false, ErrorStrategy.SKIP_TRACK);
        AppProcess.runUntil(() -> events.contains("onSyncProductStart"));
        // The cancel comes after onSyncProductStart, so it hits a product whose sync has begun but
        // is waiting for the network.
        service.getController().cancelProductSync(9);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppProcess.runUntil(() -> events.contains("onSyncCompleted"));
        // onSyncStopped comes from the offline broadcast before any start, and onSyncResume comes
        // from the restored network.
        assertEquals(expected("onSyncStopped", "onSyncStart", "onSyncListChanged", "onSyncProductStart", "onSyncResume",
                "onSyncProductCancelled", "onSyncCompleted"), events);
        assertEquals(0, service.getController().syncedProducts().size());
        assertFalse(service.getController().trackFile(7).exists());
    }

    @Test
    public void aTrackThatFailsIsLeftOutOrEndsTheProductAsItsErrorStrategySays() throws Exception {
        SyncEndpoints server = AppProcess.server.part(SyncEndpoints.class);
        // This marks track 2 as withdrawn on the shared server, so fetching it fails; the finally
        // block clears it so later tests see every track.
        server.withdrawn.add(2);
        try {
            service.startProductSync(7, false, ErrorStrategy.SKIP_TRACK);
            service.startProductSync(8, true, ErrorStrategy.ABORT_PRODUCT);
            AppProcess.runUntil(() -> events.contains("onSyncProductError"));
        } finally {
            server.withdrawn.clear();
        }
        // Idling lets any results posted to the main thread after the error land before the kept
        // products are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<SyncStatus> kept = service.getController().syncedProducts();
        assertEquals(1, kept.size());
        // Only the SKIP_TRACK product is kept, with track 2 left out and counted as its one failed
        // track. The ABORT_PRODUCT product ends with onSyncProductError and is not kept.
        assertEquals(expected(1, 3, 4, 5, 6), kept.get(0).getTrackIds());
        assertEquals(1, kept.get(0).getFailedTracks());
        assertEquals(1, events.stream().filter("onSyncProductComplete"::equals).count());
    }
}
