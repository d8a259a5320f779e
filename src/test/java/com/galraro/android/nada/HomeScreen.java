package com.galraro.android.nada;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.host.AppHost;
import com.galraro.android.host.StubServer;
import com.galraro.android.service.AudioPlayerService;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.robolectric.Shadows.shadowOf;

/** The radio home screen as a device reaches it: the app's bound services up, the splash run, RadioHomeActivity started from it. */
final class HomeScreen {

    static Application app;
    private static List<Service> services;

    /** Opens the app by its launcher, or by a link; the server starts afresh, with no plays, votes or stations of earlier tests. */
    static RadioHomeActivity open(String link) throws Exception {
        // The old server is stopped first, so the new one starts without the plays, votes or
        // stations of earlier tests.
        StubServer.stop();
        app = AppProcess.start();
        // With both permissions granted, the splash goes on without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        services = AppHost.bindServices(app);
        AppProcess.launch(link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent[] started = {null};
        // The splash starts RadioHomeActivity itself. Building the screen from that intent gives
        // it the same extras and data.
        AppProcess.runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        RadioHomeActivity home = Robolectric.buildActivity(RadioHomeActivity.class, started[0]).setup().get();
        // Binding the player service happens asynchronously, so the screen is returned only once
        // it is connected.
        AppProcess.runUntil(AudioDelegate::isAudioServiceConnected);
        return home;
    }

    /** The service the app binds for playback, as the system created it. */
    static AudioPlayerService player() {
        // This is the third service, in the order AppHost.bindServices returned them.
        return (AudioPlayerService) services.get(2);
    }

    /** The process ends: its services go, and with them the player's stream server. */
    static void close() throws InterruptedException {
        // Answers still in flight are let in first, while the services still exist.
        AppProcess.settle();
        for (Service service : services) {
            service.onDestroy();
        }
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static int items(View fragment, int recyclerId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) fragment.findViewById(recyclerId)).getAdapter();
        // -1 means no adapter has been set, which is kept apart from an empty list's 0.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** Runs an API call of the app's and waits for its answer. */
    static int call(java.util.function.Consumer<Callback<Object>> request) throws Exception {
        AtomicInteger answered = new AtomicInteger();
        request.accept(new Callback<Object>() {
            public void onResponse(Call<Object> call, Response<Object> response) {
                // 0 stays "not answered yet", so a failure is stored as -1.
                answered.set(response.code());
            }

            public void onFailure(Call<Object> call, Throwable t) {
                answered.set(-1);
            }
        });
        AppProcess.runUntil(() -> answered.get() != 0);
        return answered.get();
    }

    @SuppressWarnings("unchecked")
    static <T> Callback<T> as(Callback<Object> callback) {
        // Casting through the wildcard is needed because Callback<Object> cannot be cast to
        // Callback<T> directly.
        return (Callback<T>) (Callback<?>) callback;
    }
}
