/*
 * Robolectric test of the queue screen against a bound music service whose media sessions are
 * replaced by shadows. The setup plays a three-track mix from its first track. The test opens the
 * queue screen and compares the adapter's list, the service's queue and the media controller's
 * current title. The teardown destroys the service, lets the process settle and resets the
 * shadowed sessions, so the next test starts from none. The list's ItemTouchHelper callbacks are
 * called directly in place of touch gestures.
 */
package com.galraro.presentation.player;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.application.TunedApplication;
import com.galraro.data.track.model.Track;
import com.galraro.presentation.player.view.PlayerQueueActivity;
import com.galraro.presentation.track.DragDropTrackAdapter;
import com.galraro.service.music.MusicPlayerServiceImpl;
import com.galraro.service.music.SystemMediaSessions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The player's queue screen over the music service's queue: play, move and remove a track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Session.class, SystemMediaSessions.Controller.class})
public class PlayerQueueTest {

    private MusicPlayerServiceImpl service;

    @Before
    public void newProcess() throws Exception {
        service = SystemMediaSessions.bindMusicService();
        service.play(Arrays.asList(new Track(1, 1, 1, "Morning Light", null, 34, null), new Track(3, 3, 1, "Midnight Drive", null, 34, null),
                new Track(7, 7, 3, "Blue Harbour", null, 34, null)), 0, "Mix");
    }

    @After
    public void settle() throws InterruptedException {
        service.onDestroy();
        AppProcess.settle();
        SystemMediaSessions.reset();
    }

    private String names(RecyclerView list) {
        // Names in adapter order, joined with commas, so a whole list compares in one assertion.
        return ((DragDropTrackAdapter) list.getAdapter()).getTracks().stream().map(Track::getName).collect(Collectors.joining(","));
    }

    private String playing() {
        // The title the app's media controller reports, which follows the service's current track.
        MediaMetadataCompat metadata = ((TunedApplication) service.getApplication()).applicationComponent.mediaControllerProvider()
                .mediaController().getMetadata();
        return metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** Whether the row is marked, once the list has drawn its next frame. */
    private boolean bold(RecyclerView list, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // Each caller polls this inside runUntil, since the mark moves only after the service
        // reports the change.
        return list.findViewHolderForAdapterPosition(position).itemView.isActivated();
    }

    @Test
    public void theQueueShowsTheTracksAndPlaysMovesAndRemovesOneAndThePlayingOne() throws Exception {
        RecyclerView list = Robolectric.buildActivity(PlayerQueueActivity.class).setup().get().findViewById(R.id.rvTracks);
        AppProcess.runUntil(() -> list.getChildCount() == 3);
        assertEquals("Morning Light,Midnight Drive,Blue Harbour", names(list));

        // Tapping the third row plays it and marks that row.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppProcess.runUntil(() -> "Blue Harbour".equals(playing()));
        AppProcess.runUntil(() -> bold(list, 2));

        // The callback is read from ItemTouchHelper's private field so that moves and swipes can
        // be called without gestures.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(((DragDropTrackAdapter) list.getAdapter()).getItemTouchHelper(), "mCallback");
        // Moving row 0 to row 2 turns Morning Light, Midnight Drive, Blue Harbour into Midnight
        // Drive, Blue Harbour, Morning Light in both lists; Blue Harbour keeps playing and its
        // mark follows it to row 1.
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        assertEquals("Midnight Drive,Blue Harbour,Morning Light", names(list));
        assertEquals("Midnight Drive,Blue Harbour,Morning Light",
                service.getTracks().stream().map(Track::getName).collect(Collectors.joining(",")));
        assertEquals("Blue Harbour", playing());
        AppProcess.runUntil(() -> bold(list, 1));

        // Swiping away the first row, Midnight Drive, shifts the playing Blue Harbour to row 0 and
        // leaves two tracks.
        drag.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        assertEquals("Blue Harbour,Morning Light", names(list));
        assertEquals(2, service.getTracks().size());
        AppProcess.runUntil(() -> bold(list, 0));

        drag.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);   // the playing row: the next plays
        assertEquals("Morning Light", names(list));
        assertEquals("Morning Light", service.getTracks().stream().map(Track::getName).collect(Collectors.joining(",")));
        AppProcess.runUntil(() -> "Morning Light".equals(playing()));
    }
}
