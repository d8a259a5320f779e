/*
 * Runs one end-to-end pass over the server catalogue with the music service bound. A song found
 * through the landing screen's search is played from its long-press menu. Then a station opened by
 * link and an album opened by id are favourited, and each favourites list must show it on top. The
 * SystemMediaSessions shadows let the player's metadata be read back through the application's
 * media controller. The @After destroys the service, resets those shadows and clears the stations
 * and albums collections.
 */
package com.galraro.presentation.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galraro.android.host.ProfileEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.application.TunedApplication;
import com.galraro.presentation.album.view.AlbumActivity;
import com.galraro.presentation.favourites.view.FavouriteAlbumsActivity;
import com.galraro.presentation.favourites.view.FavouriteStationsActivity;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.station.view.StationActivity;
import com.galraro.service.music.MusicPlayerServiceImpl;
import com.galraro.service.music.SystemMediaSessions;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The server's one catalogue: a song that search finds plays; a preset station and a radio release are favourited and listed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Session.class, SystemMediaSessions.Controller.class})
public class CatalogueTest {

    // Bound by the test and destroyed in teardown.
    private MusicPlayerServiceImpl service;

    @After
    public void settle() throws InterruptedException {
        // The service is destroyed, pending work settled and the session shadows reset, so the
        // next test binds a fresh service.
        service.onDestroy();
        AppProcess.settle();
        SystemMediaSessions.reset();
        for (String kind : new String[]{"stations", "albums"}) {
            AppProcess.server.part(ProfileEndpoints.class).collection(AppProcess.userId(), kind).clear();
        }
    }

    /** Taps the screen's favourite button once it shows, until it offers the removal. */
    private static void favourite(Activity screen) throws InterruptedException {
        // Waits for the button to appear, taps it once, then waits for its label to switch to the
        // removal text, which shows the favourite was stored.
        TextView button = screen.findViewById(R.id.detailFollow);
        AppProcess.runUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        AppProcess.runUntil(() -> button.getText().toString().equals(screen.getString(R.string.unfavourite_title)));
    }

    /** The first row (the latest added) of a favourites list. */
    private static String latest(Class<? extends Activity> screen) throws InterruptedException {
        // A fresh screen each time; its list is laid out until at least one row is bound, and row
        // 0, the latest added, is read.
        RecyclerView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.starredItems);
        AppProcess.runUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            return list.getChildCount() > 0;
        });
        return ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void aSongFoundBySearchPlaysAndAPresetStationAndARadioReleaseAreFavouritedAndListed() throws Exception {
        // Binding the service first supplies the application used for the rest of the test.
        service = SystemMediaSessions.bindMusicService();
        Application app = service.getApplication();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Toolbar toolbar = landing.findViewById(R.id.toolbar);
        // Clicking the toolbar and idling the looper let the menu be built before its search view
        // is looked up.
        toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Slow River", true);
        RecyclerView results = landing.findViewById(R.id.searchResults);
        ArrayList<View> song = new ArrayList<>();
        // Layout inside the wait binds the result rows so their text can be found.
        AppProcess.runUntil(() -> {
            results.measure(0, 0);
            results.layout(0, 0, 1000, 1000);
            results.findViewsWithText(song, "Slow River", View.FIND_VIEWS_WITH_TEXT);
            return !song.isEmpty();
        });
        // The long press opens a list dialog, and its first item is the one clicked to start
        // playing.
        song.get(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppProcess.runUntil(() -> {
            // Playback counts as started only once the controller's title matches and the server
            // has been asked for the track's audio file.
            MediaMetadataCompat playing = ((TunedApplication) app).applicationComponent.mediaControllerProvider().mediaController().getMetadata();
            return playing != null && "Slow River".equals(playing.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    && AppProcess.server.requests.contains("GET /api/V1/tracks/402.mp3");
        });

        // A landing screen opened with a station link starts the station screen, whose intent is
        // replayed next.
        Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/2"))).setup();
        favourite(Robolectric.buildActivity(StationActivity.class, AppProcess.started(StationActivity.class)).setup().get());
        // The album screen is opened directly through its id extra.
        favourite(Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class).putExtra("album_id_key", 1)).setup().get());
        assertEquals("Rock Nation\nLoud guitars, all day.", latest(FavouriteStationsActivity.class));
        assertEquals("Dara Senja Sessions\nDara Senja", latest(FavouriteAlbumsActivity.class));
    }
}
