/*
 * Tests MusicPlayerServiceImpl as bound through SystemMediaSessions, reading what it plays from
 * the media controller the app component hands out. Commands go straight into onStartCommand with
 * an action string, the same path the widget's intents take, and waits poll the controller's
 * playback state and metadata until the expected title plays. The server's counts and cursors
 * outlive a test, so the tests wait for a change rather than a fixed track and compare counts with
 * a baseline. Teardown destroys the service, settles pending work and resets the sessions, in that
 * order.
 */
package com.galraro.service.music;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;

import com.galraro.android.host.KotlinContentEndpoints;
import com.galraro.android.host.PlayerEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.application.TunedApplication;
import com.galraro.data.station.model.Station;
import com.galraro.data.track.model.Track;
import com.galraro.presentation.main.view.LandingActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Kotlin music service: what it plays, as its session tells the player views, and its actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Session.class, SystemMediaSessions.Controller.class})
public class MusicPlayerServiceTest {

    // The started application, used to build command intents.
    private Application app;
    // The bound service, also destroyed in teardown.
    private MusicPlayerServiceImpl service;
    // The controller the player views use, so checks read what they would show.
    private MediaControllerCompat controller;

    @Before
    public void newProcess() throws Exception {
        // Binding the service also starts the app process.
        service = SystemMediaSessions.bindMusicService();
        app = service.getApplication();
        controller = ((TunedApplication) app).applicationComponent.mediaControllerProvider().mediaController();
    }

    @After
    public void settle() throws InterruptedException {
        service.onDestroy();
        AppProcess.settle();
        SystemMediaSessions.reset();
    }

    private void act(String action) {
        // Delivers the action as the service would get it from a started intent.
        service.onStartCommand(new Intent(app, MusicPlayerServiceImpl.class).setAction(action), 0, 1);
    }

    private String title() {
        // Null when nothing has been loaded yet.
        return controller.getMetadata() == null ? null : controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private void playing(String title) throws InterruptedException {
        // Both the PLAYING state and the title must hold at the same time.
        AppProcess.runUntil(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && title.equals(title()));
    }

    /** Waits for another track than the one given to play; its title. (The server's station cursors outlive a test.) */
    private String playingAfter(String before) throws InterruptedException {
        // Passing null accepts the first track that plays.
        AppProcess.runUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && title() != null && !title().equals(before));
        return title();
    }

    @Test
    public void aStationPlaysAndItsActionsPauseSkipAndRateTheTrack() throws Exception {
        // Station 1, a genre station.
        service.play(new Station(1, "Pop Hits", Station.StationType.GENRE, "", null));
        String first = playingAfter(null);
        // A station's name becomes the queue title.
        assertEquals("Pop Hits", controller.getQueueTitle());
        act("action_pause");
        // Pause takes effect at once, so it is asserted without waiting.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        act("action_play");
        playing(first);
        // Skipping depends on a remaining count from the server, so the test waits for it before
        // pressing next.
        AppProcess.runUntil(() -> service.getSkipsRemaining() > 0);
        act("action_next");
        playingAfter(first);

        act("action_like");
        AppProcess.runUntil(() -> controller.getMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isThumbUp());
        // A like on a station track is sent as a vote for that station.
        assertTrue(AppProcess.server.requests.contains("PUT /api/v2/stations/1/vote"));
        act("action_remove_rating");
        // Removing the rating leaves the track unrated, not thumbs-down.
        AppProcess.runUntil(() -> !controller.getMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isRated());
    }

    /** A stakkar in the landing screen's feed, tapped, plays in the service under its publisher's name; the tap's loading dialog goes. */
    @Test
    public void aStakkarTappedInTheFeedPlays() throws Exception {
        // One feed entry: user 7 shared stakkar 2, displayed as "Morning talk".
        JsonObject item = new JsonParser().parse("{\"SourceId\":\"7\",\"SourceType\":\"User\",\"Image\":\"\",\"DisplayName\":\"Ann\","
                + "\"Action\":\"shared\",\"TargetType\":\"Stakkar\",\"TargetId\":\"2\",\"TargetDisplayName\":\"Morning talk\"}").getAsJsonObject();
        // The date is added through Gson's own serialisation of the epoch, so it parses back the
        // way the app reads it.
        item.add("Date", new Gson().toJsonTree(new Date(0)));
        JsonArray feed = new JsonArray();
        feed.add(item);
        // The feed is keyed by the signed-in user's id.
        AppProcess.server.part(KotlinContentEndpoints.class).feeds.put(AppProcess.userId(), feed);
        RecyclerView feedList = Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.feedList);
        AppProcess.runUntil(() -> feedList.getAdapter().getItemCount() == 1);
        // The list must be laid out before it has a child to tap.
        feedList.measure(0, 0);
        feedList.layout(0, 0, 1000, 1000);
        feedList.getChildAt(0).performClick();
        // The title awaited is not the feed's display name; it is what the service loads for
        // stakkar 2.
        playing("Rina at Breakfast");
        // Playing a stakkar first asks the server where its stream is.
        assertTrue(AppProcess.server.requests.contains("GET /api/v2/stakkars/2/streamlocation"));
        // The loading dialog the tap opened is closed once the stakkar plays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void skipsRunOutAsTheServerCountsThem() throws Exception {
        service.play(new Station(4, "Akustik Sore", Station.StationType.GENRE, "", null));
        String title = playingAfter(null);
        // Station 4 starts with six skips.
        AppProcess.runUntil(() -> service.getSkipsRemaining() == 6);
        // Each round checks the skip action is offered, skips, waits for a new track and for the
        // count to drop; left 6 waits for 5, and so on until left 1 waits for 0.
        for (int left = 6; left > 0; left--) {
            assertTrue((controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
            act("action_next");
            title = playingAfter(title);
            // An effectively final copy of the count, which the lambda below requires.
            int now = left - 1;
            AppProcess.runUntil(() -> service.getSkipsRemaining() == now);
        }
        // With no skips left the skip action is no longer offered.
        assertEquals(0, controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        act("action_next");
        // Next is then ignored and the same track keeps playing.
        assertEquals(title, title());
    }

    @Test
    public void aNextTakenBeforeTheTracksStreamIsFoundPlaysOnlyTheNextTrack() throws Exception {
        // Clears the log so the stream checks below see only this test's requests.
        AppProcess.server.requests.clear();
        service.play(Arrays.asList(new Track(3, 3, 1, "Midnight Drive", "Dara Senja Sessions", 34, null),
                new Track(7, 7, 3, "Blue Harbour", "The Lanterns Sessions", 34, null)), 0, "Favourites");
        // Next comes at once, before the first track's stream is fetched.
        act("action_next");
        playing("Blue Harbour");
        AppProcess.runUntil(() -> AppProcess.server.requests.contains("GET /api/V1/tracks/7.mp3"));
        AppProcess.settle();
        // The first track's stream was never requested.
        assertFalse(AppProcess.server.requests.contains("GET /api/V1/tracks/3.mp3"));
    }

    @Test
    public void aTrackListPlaysInOrderShuffledOrRepeatedSeeksAndStopsAtItsEnd() throws Exception {
        // Baseline count of server queue plays whose fourth field is "Play", since earlier tests
        // add to the same list.
        long played = AppProcess.server.part(PlayerEndpoints.class).queuePlays.stream().filter(p -> p[3].equals("Play")).count();
        Track first = new Track(3, 3, 1, "Midnight Drive", "Dara Senja Sessions", 34, null);
        Track second = new Track(7, 7, 3, "Blue Harbour", "The Lanterns Sessions", 34, null);
        // Starts at index 1, the last track.
        service.play(Arrays.asList(first, second), 1, "Favourites");
        playing("Blue Harbour");
        act("action_previous");
        playing("Midnight Drive");
        act("action_next");
        playing("Blue Harbour");
        // Next on the last track without repeat stops the queue at once.
        act("action_next");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());

        act("action_toggle_repeat");
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller.getRepeatMode());
        // With repeat on, play resumes on the last track and next wraps to the first.
        act("action_play");
        playing("Blue Harbour");
        act("action_next");
        playing("Midnight Drive");
        act("action_toggle_shuffle");
        // With two tracks and shuffle on, the only other track is Blue Harbour.
        act("action_next");
        playing("Blue Harbour");
        long seeked = System.nanoTime();
        // The seek extra is a position in milliseconds: 20 seconds in.
        service.onStartCommand(new Intent(app, MusicPlayerServiceImpl.class).setAction("action_seek").putExtra("action_seek", 20_000L), 0, 1);
        AppProcess.runUntil(() -> controller.getPlaybackState().getPosition() >= 20_000);
        // Reached in under 15 seconds of wall time, fewer than the 20 that playing there would
        // take.
        assertTrue(System.nanoTime() - seeked < 15_000_000_000L);   // sooner than playing there
        // Six plays counted: Blue Harbour, Midnight Drive and Blue Harbour before the stop, then
        // Blue Harbour, Midnight Drive and Blue Harbour again.
        assertEquals(played + 6, AppProcess.server.part(PlayerEndpoints.class).queuePlays.stream().filter(p -> p[3].equals("Play")).count());
    }
}
