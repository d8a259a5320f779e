/*
 * Exercises playback end to end. Each test opens the home through HomeScreen, sometimes from a
 * station link, then drives the player through the home's views, the bound service, broadcasts and
 * the notification's pending intents. It then checks the service state, the drawer's title and the
 * requests logged by AppProcess.server. The helpers playing and waitFor poll through
 * AppProcess.runUntil and treat any exception from a check as not yet true. The player that tests
 * inspect is the one HomeScreen.player returns, and HomeScreen.close runs after each test.
 */
package com.galraro.android.nada;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.host.RadioEndpoints;
import com.galraro.android.host.StubServer;
import com.galraro.android.model.DbModel;
import com.galraro.android.nada.fragments.LandingFragmentHost;
import com.galraro.android.nada.fragments.StationInfoFragmentHost;
import com.galraro.android.nada.fragments.landing.HomeFragment;
import com.galraro.android.nada.fragments.stationinfo.StationOverviewFragment;
import com.galraro.android.service.AudioServiceHelper;
import com.galraro.android.service.IAudioPlayerService;
import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.Interment;
import com.galraro.android.util.ApplicationInterfaceUtils;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.galraro.android.nada.HomeScreen.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: the player service as the app binds it, its stream server, the audio cache, the notification and the media buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The home opened by each test; helpers read its views and use it as the context for
     * broadcasts and pending intents.
     */
    private RadioHomeActivity home;

    @After
    public void close() throws InterruptedException {
        HomeScreen.close();
    }

    /**
     * Fetched from AudioDelegate on every call rather than kept in a field.
     */
    private static IAudioPlayerService service() {
        return AudioDelegate.getAudioPlayerService();
    }

    /** Waits until the track plays and the player drawer shows it. */
    private void playing(String track) throws Exception {
        // A track counts as playing only when the service reports both playing and started and the
        // drawer's playerTitle shows that track; an exception thrown while checking counts as
        // false, so polling goes on.
        AppProcess.runUntil(() -> {
            try {
                return service().playing() && service().started()
                        && track.equals(((TextView) home.findViewById(R.id.playerTitle)).getText().toString());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Same polling as playing, for any condition; exceptions from the check count as false.
     */
    private static void waitFor(Check check) throws Exception {
        AppProcess.runUntil(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Lets waitFor take checks that throw checked exceptions.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    private Notification notification() {
        // The notification the player service last put in the foreground.
        return shadowOf(HomeScreen.player()).getLastForegroundNotification();
    }

    private static boolean requested(String pattern) {
        // Requests are logged as method-and-path strings, and pattern is a regular expression that
        // must match the whole string, so \\d+ stands for any numeric path segment.
        return AppProcess.server.requests.stream().anyMatch(request -> request.matches(pattern));
    }

    @Test
    public void aStationTappedOnHomePlaysThroughTheServiceWithItsNotification() throws Exception {
        home = HomeScreen.open(null);
        LandingFragmentHost landing = fragment(home.getFragmentManager(), LandingFragmentHost.class);
        RecyclerView tiles = (RecyclerView) fragment(landing.getChildFragmentManager(), HomeFragment.class).getView().findViewById(R.id.recycler_view);
        // Tiles appear only after the server answers, so the first holder is awaited before the
        // click.
        AppProcess.runUntil(() -> tiles.findViewHolderForAdapterPosition(0) != null);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a tile opens the station info host; its overview fragment holds the play
        // control.
        AppProcess.runUntil(() -> fragment(home.getFragmentManager(), StationInfoFragmentHost.class) != null);
        StationInfoFragmentHost info = fragment(home.getFragmentManager(), StationInfoFragmentHost.class);
        fragment(info.getChildFragmentManager(), StationOverviewFragment.class).getView().findViewById(R.id.playControl).performClick();

        playing("Morning Light");
        // A first play must produce four requests: token and stream for track 1, the track's audio
        // file, and a POST to the play's own path; their order is not checked.
        waitFor(() -> requested("POST /api/v2/plays/\\d+/1/token") && requested("POST /api/v2/plays/\\d+/1/stream")
                && requested("GET /api/V1/tracks/1.mp3") && requested("POST /api/v2/plays/\\d+"));
        // The notification's remote views are inflated against the home so their text views can be
        // read.
        View shown = notification().contentView.apply(home, null);
        assertEquals("Morning Light", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Dara Senja", ((TextView) shown.findViewById(R.id.artist)).getText().toString());
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching pending intent already
        // exists, so this proves the play, skip and close broadcasts were registered.
        for (String action : new String[]{"PLAY", "SKIP", "CLOSE"}) {
            assertTrue(PendingIntent.getBroadcast(home, 0, new Intent("com.galraro.android.radio.ACTION_" + action), PendingIntent.FLAG_NO_CREATE) != null);
        }
    }

    @Test
    public void theDrawerPausesResumesAndSkipsAndTheVotesOfThePlayingTrackReachTheServer() throws Exception {
        // Opening through the station-play link starts station 1 without tapping through the
        // screens.
        home = HomeScreen.open("nadakita://stations/1/play");
        playing("Morning Light");
        home.findViewById(R.id.playerPlayControl).performClick();
        waitFor(() -> !service().playing());
        // The ticker text carries " ... " alongside the state word; it is stripped before
        // comparing.
        assertEquals("Paused", notification().tickerText.toString().replace(" ... ", ""));
        home.findViewById(R.id.playerPlayControl).performClick();
        playing("Morning Light");
        // Skip moves on to the station's second track.
        home.findViewById(R.id.playerSkipControl).performClick();
        playing("Hujan Bulan Juni");

        ServicesAPI api = ServicesAPI.getInstance();
        // likeTrack must return true; the wait then polls the user's Like votes on station 1's
        // tracks until the server answers 200.
        assertTrue(HomeScreen.player().likeTrack());
        waitFor(() -> HomeScreen.call(done -> api.getStationUserVotes(home, 1, "Like", "Track", HomeScreen.as(done))) == 200);
        assertTrue(HomeScreen.player().dislikeTrack());
        waitFor(() -> HomeScreen.call(done -> api.getStationUserVotes(home, 1, "Dislike", "Track", HomeScreen.as(done))) == 200);
        // After the dislike, the Like query answers 404, so the new vote replaced the old one at
        // the server.
        assertEquals(404, HomeScreen.call(done -> api.getStationUserVotes(home, 1, "Like", "Track", HomeScreen.as(done))));

        service().stop();
        assertFalse(service().started());
    }

    @Test
    public void aPlayerErrorMovesOnOneTrackAndPreviousPlaysThePreviousTrackNotThePrebufferedNext() throws Exception {
        home = HomeScreen.open("nadakita://stations/1/play");
        playing("Morning Light");
        // A null error is enough for the player's error handler to move on one track.
        HomeScreen.player().onPlayerError(null);
        playing("Hujan Bulan Juni");

        // A one-element array lets the lambda hand back the prebuffered player it read.
        ExoPlayer[] prebuffered = {null};
        // Reads the private nextExoPlayer field by reflection and waits until that player has left
        // STATE_IDLE.
        waitFor(() -> (prebuffered[0] = ReflectionHelpers.getField(HomeScreen.player(), "nextExoPlayer")) != null
                && prebuffered[0].getPlaybackState() != ExoPlayer.STATE_IDLE);
        // previous(true) must go back to the first track; the last check shows it did not just
        // promote the prebuffered player into exoPlayer.
        service().previous(true);
        playing("Morning Light");
        assertNotEquals(prebuffered[0], ReflectionHelpers.getField(HomeScreen.player(), "exoPlayer"));
    }

    @Test
    public void aPlayedTrackIsCachedInEncryptedChunksAndPlaysFromThemWithTheServerGone() throws Exception {
        home = HomeScreen.open("nadakita://stations/1/play");
        playing("Morning Light");
        // The first chunk file of track 1 is the cache sync location's path with "1.1" appended.
        File first = new File(CacheUtils.getCachedSyncLocation(home).getPath() + "1.1");
        // A cached url in the track's database row marks the cache as written.
        waitFor(() -> DbModel.getTracksById("1", home).getCachedUrl() != null);
        // a like saves the player's copy of the track over its row, which keeps the cache pointer
        assertTrue(HomeScreen.player().likeTrack());
        waitFor(() -> DbModel.getTracksById("1", home).getVote() != null);
        assertNotEquals(null, DbModel.getTracksById("1", home).getCachedUrl());
        byte[] chunk = Files.readAllBytes(first.toPath());
        // Each chunk holds 256 KiB, that is 262144 bytes.
        assertEquals(256 * 1024, chunk.length);
        byte[] header = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 1};
        // The stored bytes must not begin with the expected five bytes, yet must begin with them
        // after Interment.exhume with the app's tag, so chunks are kept transformed on disk.
        assertFalse(Arrays.equals(header, Arrays.copyOf(chunk, 5)));
        assertTrue(Arrays.equals(header, Arrays.copyOf(Interment.exhume(chunk, ApplicationInterfaceUtils.getIntermentTag()), 5)));

        // With the server stopped and its log cleared, replaying track 0 of station 1 must reach
        // STATE_READY and pass 500 ms of playback while making no request, so the audio comes from
        // the chunks.
        StubServer.stop();
        AppProcess.server.requests.clear();
        service().newStationPlay("1");
        service().playTrack(0);
        ExoPlayer[] player = {null};
        waitFor(() -> (player[0] = ReflectionHelpers.getField(HomeScreen.player(), "exoPlayer")) != null
                && player[0].getPlaybackState() == ExoPlayer.STATE_READY && player[0].getCurrentPosition() > 500);
        assertTrue(AppProcess.server.requests.isEmpty());
    }

    private void broadcast(Intent intent) {
        home.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theNotificationsButtonsTheMediaButtonsAndTheHelperControlThePlayer() throws Exception {
        home = HomeScreen.open("nadakita://stations/1/play");
        playing("Morning Light");
        // The notification's play action toggles playback: the first send pauses and the second
        // resumes.
        PendingIntent.getBroadcast(home, 0, new Intent("com.galraro.android.radio.ACTION_PLAY"), PendingIntent.FLAG_NO_CREATE).send();
        waitFor(() -> !service().playing());
        PendingIntent.getBroadcast(home, 0, new Intent("com.galraro.android.radio.ACTION_PLAY"), PendingIntent.FLAG_NO_CREATE).send();
        playing("Morning Light");
        PendingIntent.getBroadcast(home, 0, new Intent("com.galraro.android.radio.ACTION_SKIP"), PendingIntent.FLAG_NO_CREATE).send();
        playing("Hujan Bulan Juni");
        // A skip from the notification asks the server how many skips are left on station 1.
        assertTrue(requested("GET /api/v2/stations/1/\\d+/skipsremaining"));

        // One media-button intent carrying a KEYCODE_MEDIA_PLAY_PAUSE down event, sent twice: the
        // first broadcast pauses and the second resumes.
        Intent pause = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        broadcast(pause);
        waitFor(() -> !service().playing());
        broadcast(pause);
        playing("Hujan Bulan Juni");

        // The helper's toggle (its skips are left out: the track they reach races the real end of the one playing).
        for (boolean pauses : new boolean[]{true, false}) {
            // AUDIO_ACTION 0 is the helper's toggle; each pass starts a fresh helper instance, the
            // first pass expecting a pause and the second a resume.
            Robolectric.buildService(AudioServiceHelper.class, new Intent().putExtra("AUDIO_ACTION", 0)).create().startCommand(0, 1);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            waitFor(() -> service().playing() != pauses);
        }

        PendingIntent.getBroadcast(home, 0, new Intent("com.galraro.android.radio.ACTION_CLOSE"), PendingIntent.FLAG_NO_CREATE).send();
        // the player stops and the app closes
        waitFor(() -> !HomeScreen.player().hasStarted() && home.isFinishing());
    }

    @Test
    public void unpluggingBluetoothAndLosingFocusPauseOrStopAndATracksEndMovesToTheNext() throws Exception {
        home = HomeScreen.open("nadakita://stations/1/play");
        playing("Morning Light");
        // A headset unplug broadcast with state 0 must pause playback; resume then restores it.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> !service().playing());
        service().resume();
        playing("Morning Light");
        // Calls the focus listener the player registered, passing AUDIOFOCUS_LOSS, as the system
        // would on a loss of focus.
        shadowOf(home.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> !service().playing());
        service().resume();

        // a track's end: the player is taken near it once the whole track is loaded
        waitFor(() -> service().loaded() == 100);
        // Seeks to one second before the end of a TRACK_SECONDS-long track, for example 29000 ms
        // if it were 30, so the track ends, the next one plays and the play is posted.
        service().seekTo((RadioEndpoints.TRACK_SECONDS - 1) * 1000);
        playing("Hujan Bulan Juni");
        assertTrue(requested("POST /api/v2/plays/\\d+"));

        // An ACL disconnect broadcast for a remote device.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        Intent stop;   // the system hands the request to the running service
        // Robolectric records a started service without running it, so started services are
        // scanned until one carries STOP_PLAYBACK, and that intent is handed to the player by
        // hand.
        do {
            stop = shadowOf(home.getApplication()).getNextStartedService();
        } while (!stop.getBooleanExtra("STOP_PLAYBACK", false));
        HomeScreen.player().onStartCommand(stop, 0, 1);
        assertFalse(service().started());
        // Stopping must also release the latest wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aTrackEndingOfflineLeavesTheNextTrackToPlayOnceTheNetworkIsBackWithOrWithoutTheDialogUp() throws Exception {
        home = HomeScreen.open("nadakita://stations/1/play");
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        String[] tracks = {"Morning Light", "Hujan Bulan Juni", "Midnight Drive"};
        // Two rounds, each doing the same steps: let the current track load fully, drop the
        // network, run the track to its end, and wait for the service to stop with a dialog
        // showing. Each round then restores the network and broadcasts CONNECTIVITY_ACTION, after
        // which the third track must play.
        for (int track = 0; track < 2; track++) {
            playing(tracks[track]);
            waitFor(() -> service().loaded() == 100);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            if (track == 1) {   // the second time a skip tried offline has the dialog up already
                home.findViewById(R.id.playerSkipControl).performClick();
            }
            service().seekTo((RadioEndpoints.TRACK_SECONDS - 1) * 1000);
            waitFor(() -> !service().started() && ShadowDialog.getLatestDialog().isShowing());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Restoring the network info is not noticed until the connectivity broadcast is
            // delivered.
            broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        playing(tracks[2]);
    }

    @Test
    public void withTheServerDownAStationSaysSoAndWithoutANetworkTheConnectivityDialogShows() throws Exception {
        // The plain station link opens the station screen without starting playback.
        home = HomeScreen.open("nadakita://stations/1");
        AppProcess.runUntil(() -> fragment(home.getFragmentManager(), StationInfoFragmentHost.class) != null);
        View play = fragment(fragment(home.getFragmentManager(), StationInfoFragmentHost.class).getChildFragmentManager(),
                StationOverviewFragment.class).getView().findViewById(R.id.playControl);
        // With the server stopped, a tap on play must show station_error as a toast.
        StubServer.stop();
        play.performClick();
        AppProcess.runUntil(() -> home.getString(R.string.station_error).equals(ShadowToast.getTextOfLatestToast()));

        // With no active network, the same tap must show a dialog instead.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        play.performClick();
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals(null, ShadowDialog.getLatestDialog());
    }
}
