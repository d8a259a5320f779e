/*
 * Opens TrackOptionsDialog for track 3 over the landing screen, with the music service bound
 * through SystemMediaSessions, and picks its options. Picking position 1 is checked by the PUT the
 * server receives for adding the track to the user's songs; picking position 0 is checked by the
 * title the media controller then reports. After the test the service is destroyed, pending work
 * settles and the shadowed sessions are reset, in that order, so the next test gets a fresh
 * session.
 */
package com.galraro.presentation.track;

import android.app.Application;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.app.AlertDialog;

import com.galraro.android.nada.AppProcess;
import com.galraro.application.TunedApplication;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.track.options.TrackOptionsDialog;
import com.galraro.service.music.MusicPlayerServiceImpl;
import com.galraro.service.music.SystemMediaSessions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** A song's options, as the landing screen's song results open them: play it, add it to the user's songs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Session.class, SystemMediaSessions.Controller.class})
public class TrackOptionsTest {

    // Kept in a field so teardown can destroy the service the test bound.
    private MusicPlayerServiceImpl service;

    @After
    public void settle() throws InterruptedException {
        service.onDestroy();
        AppProcess.settle();
        SystemMediaSessions.reset();
    }

    @Test
    public void aSongIsAddedToTheUsersSongsAndPlayed() throws Exception {
        // Bound before the landing screen is built, so the controller the app component hands out
        // belongs to this service's session.
        service = SystemMediaSessions.bindMusicService();
        Application app = service.getApplication();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        AlertDialog options = new TrackOptionsDialog(landing, 3).show();
        // performItemClick takes a view, position and id; no view is needed, and 1 is the add
        // option.
        options.getListView().performItemClick(null, 1, 1);
        // The add request names the track id given to the dialog.
        AppProcess.runUntil(() -> AppProcess.server.requests.contains("PUT /api/v2/collection/tracks/3"));

        // A new dialog for the same track; position 0 is play.
        new TrackOptionsDialog(landing, 3).show().getListView().performItemClick(null, 0, 0);
        AppProcess.runUntil(() -> {
            // The controller from the app component reads the metadata the service's session
            // publishes.
            MediaMetadataCompat playing = ((TunedApplication) app).applicationComponent.mediaControllerProvider().mediaController().getMetadata();
            return playing != null && "Midnight Drive".equals(playing.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        });
    }
}
