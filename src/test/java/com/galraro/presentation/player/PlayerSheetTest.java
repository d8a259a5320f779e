/*
 * Robolectric test of the player sheet on the landing screen, bound to the music service with
 * shadowed media sessions. A station is picked from the home list and played from its own screen,
 * then controlled from the collapsed and the expanded player. tap() turns each button press into
 * the intent the service would get and passes it to onStartCommand, because the shadow application
 * only records started services. The teardown destroys the service, settles the process and resets
 * the shadowed sessions.
 */
package com.galraro.presentation.player;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.application.TunedApplication;
import com.galraro.data.station.model.Station;
import com.galraro.presentation.common.TunedBottomSheetBehaviour;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.player.view.CollapsedPlayerContentView;
import com.galraro.presentation.player.view.ExpandedPlayerContentView;
import com.galraro.presentation.player.view.LyricAdapter;
import com.galraro.presentation.player.view.PlayerView;
import com.galraro.presentation.station.view.StationActivity;
import com.galraro.service.music.MusicPlayerServiceImpl;
import com.galraro.service.music.SystemMediaSessions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The landing screen's player sheet over the music service: collapsed, expanded, and their controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Session.class, SystemMediaSessions.Controller.class})
public class PlayerSheetTest {

    private Application app;
    private MusicPlayerServiceImpl service;
    private PlayerView sheet;

    @Before
    public void newProcess() throws Exception {
        service = SystemMediaSessions.bindMusicService();
        app = service.getApplication();
        sheet = Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.playerView);
        // Drains every service start recorded while the landing opened, so tap() reads only the
        // starts its own taps cause.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    @After
    public void settle() throws InterruptedException {
        service.onDestroy();
        AppProcess.settle();
        SystemMediaSessions.reset();
    }

    /** Taps a control; the system hands the service the action the tap sent. */
    private String tap(View content, int control) {
        content.findViewById(control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedService();
        while (sent.getAction() == null) {   // the binding of the skips label
            sent = shadowOf(app).getNextStartedService();
        }
        // Handed over by hand, since the shadow application records the start without running the
        // service; the idle then lets the views update.
        service.onStartCommand(sent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return sent.getAction();
    }

    private String text(View content, int id) {
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    private <T extends View> T content(Class<T> type) throws InterruptedException {
        // The sheet swaps its content views, so a child of the wanted type is waited for before it
        // is looked up.
        AppProcess.runUntil(() -> {
            for (int i = 0; i < sheet.getChildCount(); i++) {
                if (type.isInstance(sheet.getChildAt(i))) return true;
            }
            return false;
        });
        // This loop ends because runUntil has just found a child of the type.
        for (int i = 0; ; i++) {
            if (type.isInstance(sheet.getChildAt(i))) return type.cast(sheet.getChildAt(i));
        }
    }

    @Test
    public void aStationPlayedFromItsScreenShowsInTheCollapsedPlayerAndExpandingShowsTheFullPlayer() throws Exception {
        View home = sheet.getRootView().findViewById(R.id.homeContentView);
        // The home list is found by its tag, the RecyclerView simple name, and is waited for until
        // it holds four stations.
        AppProcess.runUntil(() -> home.findViewWithTag(RecyclerView.class.getSimpleName()) != null
                && ((RecyclerView) home.findViewWithTag(RecyclerView.class.getSimpleName())).getAdapter().getItemCount() == 4);
        RecyclerView stations = home.findViewWithTag(RecyclerView.class.getSimpleName());
        stations.measure(0, 0);
        // Laid out wide so that the fourth station's row exists to be tapped.
        stations.layout(0, 0, 4000, 1000);
        stations.getChildAt(3).performClick();
        Intent opened = AppProcess.started(StationActivity.class);
        Station station = opened.getParcelableExtra("station_key");
        // Play is tapped on the station screen, opened with the intent the home list sent.
        Robolectric.buildActivity(StationActivity.class, opened).setup().get().findViewById(R.id.detailPlay).performClick();
        CollapsedPlayerContentView collapsed = content(CollapsedPlayerContentView.class);
        AppProcess.runUntil(() -> !text(collapsed, R.id.playerTitle).isEmpty() && collapsed.findViewById(R.id.playButton).isShown());
        String first = text(collapsed, R.id.playerTitle);
        assertTrue(TunedBottomSheetBehaviour.from(sheet).getPeekHeight() > 0);
        // Each tap sends the opposite of the current state: pause while playing, then play again.
        assertEquals("action_pause", tap(collapsed, R.id.playButton));
        assertEquals("action_play", tap(collapsed, R.id.playButton));

        TunedBottomSheetBehaviour.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        ExpandedPlayerContentView expanded = content(ExpandedPlayerContentView.class);
        // The expanded player shows the same song as the collapsed one, and the station name Jazz
        // Nights.
        AppProcess.runUntil(() -> text(expanded, R.id.songName).equals(first));
        assertEquals("Jazz Nights", text(expanded, R.id.playerTitle));
        AppProcess.runUntil(() -> text(expanded, R.id.playerSkipsRemaining).equals("6 skips left"));
        assertEquals("action_like", tap(expanded, R.id.like));
        // Like reaches the server as a vote on the station picked above.
        AppProcess.runUntil(() -> AppProcess.server.requests.contains("PUT /api/v2/stations/" + station.getId() + "/vote"));
        assertEquals("action_next", tap(expanded, R.id.skipNext));
        AppProcess.runUntil(() -> !text(expanded, R.id.songName).equals(first));
        // Read as a number for the starred-track request path checked below.
        int second = Integer.parseInt(((TunedApplication) app).applicationComponent.mediaControllerProvider().mediaController()
                .getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));

        expanded.findViewById(R.id.playerStar).performClick();
        AppProcess.runUntil(() -> AppProcess.server.requests.contains("PUT /api/v2/collection/tracks/" + second));
        expanded.findViewById(R.id.btLyric).performClick();
        RecyclerView lyrics = expanded.findViewById(R.id.rvLyric);
        AppProcess.runUntil(() -> lyrics.getChildCount() > 0);
        service.onStartCommand(new Intent(app, MusicPlayerServiceImpl.class).setAction("action_seek").putExtra("action_seek", 16_000L), 0, 1);
        AppProcess.runUntil(() -> ((LyricAdapter) lyrics.getAdapter()).getCurrent() == 3);   // the lines follow past the first ones
    }
}
