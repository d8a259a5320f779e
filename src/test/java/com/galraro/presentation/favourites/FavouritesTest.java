/*
 * Drives the four favourites screens from the landing screen's my-music rows against the test
 * server's collections. Each test fills the signed-in user's collection, opens the screen by
 * tapping its row, and waits until the list shows the expected number of rows. It then checks the
 * row text, the screen a tap starts, and what a removal on the item's own screen leaves, both in
 * the list and on the server. The @Before signs in through the splash with a station link and
 * keeps the user id that every collection is keyed on. The @After empties those same collections
 * and the followed artists, so each test starts from nothing.
 */
package com.galraro.presentation.favourites;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galraro.android.host.KotlinContentEndpoints;
import com.galraro.android.host.ProfileEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.data.artist.model.Artist;
import com.galraro.data.station.model.Station;
import com.galraro.presentation.album.view.AlbumActivity;
import com.galraro.presentation.artist.view.ArtistActivity;
import com.galraro.presentation.favourites.view.FavouriteAlbumsActivity;
import com.galraro.presentation.favourites.view.FavouriteSongsActivity;
import com.galraro.presentation.favourites.view.FavouriteStationsActivity;
import com.galraro.presentation.favourites.view.FollowedArtistsActivity;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.otp.view.MobileRegisterActivity;
import com.galraro.presentation.station.view.StationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourites lists the my-music tab opens: page by page from the server; a tap opens the item; a removal leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private Application app;
    private ProfileEndpoints server;
    /**
     * The key for every collection and followed-artists entry; it can only be read once sign-in
     * has finished.
     */
    private int userId;

    @Before
    public void signedIn() throws Exception {
        app = AppProcess.start();
        server = AppProcess.server.part(ProfileEndpoints.class);
        // Sign-in goes through the splash the way a link launch would, and waiting for the
        // registration screen marks it as done before the user id is read.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/7"))).setup();
        AppProcess.started(MobileRegisterActivity.class);
        userId = AppProcess.userId();
        // Requests made during sign-in are dropped, so requests() counts only the list's own page
        // loads.
        AppProcess.server.requests.clear();
    }

    @After
    public void emptied() throws InterruptedException {
        // Answers still on their way are let through before the clearing, so a late load cannot
        // land after it.
        AppProcess.settle();
        // Songs, albums and stations share one collection shape; followed artists live on the
        // content part instead and are removed by user id.
        for (String kind : new String[]{"tracks", "albums", "stations"}) server.collection(userId, kind).clear();
        AppProcess.server.part(KotlinContentEndpoints.class).followedArtists.remove(userId);
    }

    /** The screen the my-music tab's row opens. */
    private <T extends Activity> T opened(int row, Class<T> screen) throws InterruptedException {
        // A new landing screen on each call; its my-music rows are found by their label text
        // rather than by id.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        landing.getWindow().getDecorView().findViewsWithText(rows, app.getString(row), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view carrying the label; if none does, get(0) throws and the test fails
        // there.
        rows.get(0).performClick();
        // The intent that the row's tap started is replayed into a built activity of the expected
        // class.
        return Robolectric.buildActivity(screen, AppProcess.started(screen)).setup().get();
    }

    /** The list once it shows count rows, all laid out (showing the last asks for the next page). */
    private RecyclerView rows(Activity screen, int count) throws InterruptedException {
        // Rows are only bound on layout, so each pass measures and lays out the list; a
        // 10000-pixel height keeps every row of these short lists on screen.
        RecyclerView list = screen.findViewById(R.id.starredItems);
        AppProcess.runUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 10000);
            // The wait ends only on an exact count, e.g. 10 for the songs test.
            return list.getAdapter().getItemCount() == count;
        });
        return list;
    }

    private static String text(RecyclerView list, int row) {
        // A row's second child is the TextView the tests compare, holding title, a newline, then
        // subtitle.
        return ((TextView) ((android.view.ViewGroup) list.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    /** The item's screen, opened by the list, is told to remove it; the list hears its result. */
    @SuppressWarnings("unchecked")
    private void removedOnItsScreen(Activity list, Intent opened, int button) throws Exception {
        // The screen class is taken from the intent the list started, so one helper serves the
        // album, station and artist screens; that unchecked cast is why the method suppresses
        // warnings.
        Activity item = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()),
                opened).setup().get();
        TextView remove = item.findViewById(R.id.detailFollow);
        // The button must be visible and already show the removal label (the item is known to be a
        // favourite or followed) before it is tapped.
        AppProcess.runUntil(() -> remove.getVisibility() == View.VISIBLE && remove.getText().toString().equals(app.getString(button)));
        remove.performClick();
        // The item screen reports the removal through its result, so the wait lasts until it has
        // set RESULT_OK.
        AppProcess.runUntil(() -> shadowOf(item).getResultCode() == Activity.RESULT_OK);
        // The item's result intent is handed to the list as the answer to the intent it started,
        // which is what makes the list drop the row.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(item).getResultIntent());
    }

    private long requests(String path) {
        // Counts recorded request lines that equal GET plus the collection path; for example, the
        // path tracks counts each "GET /api/v2/collection/tracks".
        return AppProcess.server.requests.stream().filter(("GET /api/v2/collection/" + path)::equals).count();
    }

    @Test
    public void theFavouriteSongsComePageByPageTheLatestFirstAndASongOpensItsAlbum() throws Exception {
        // Each id is inserted at index 0, so the collection ends as 410 down to 401, latest first.
        for (int track = 401; track <= 410; track++) server.collection(userId, "tracks").add(0, track);
        FavouriteSongsActivity screen = opened(R.string.my_music_songs, FavouriteSongsActivity.class);
        RecyclerView list = rows(screen, 10);
        // Ten rows arriving over at least two requests shows that the list loaded more than one
        // page.
        assertTrue(requests("tracks") >= 2);
        assertEquals("Harbour\nBlue Hours", text(list, 0));
        // The tenth row is the oldest, track 401, and tapping a song opens an album screen; the
        // test expects album 301.
        list.getChildAt(9).performClick();
        assertEquals(301, AppProcess.started(AlbumActivity.class).getIntExtra("album_id_key", -1));
    }

    @Test
    public void theFavouriteAlbumsListOpenAndOneUnfavouritedOnItsScreenLeavesTheList() throws Exception {
        // Collection order is list order: 303 is row 0 and 301 is row 1.
        server.collection(userId, "albums").addAll(Arrays.asList(303, 301));
        FavouriteAlbumsActivity screen = opened(R.string.my_music_albums, FavouriteAlbumsActivity.class);
        RecyclerView list = rows(screen, 2);
        assertEquals("Night Train\nKofi Mensah", text(list, 0));
        list.getChildAt(1).performClick();
        Intent album = AppProcess.started(AlbumActivity.class);
        assertEquals(301, album.getIntExtra("album_id_key", -1));
        removedOnItsScreen(screen, album, R.string.unfavourite_title);
        // After the removal, rows() waits for a count of 1 and the remaining album is still on
        // top.
        assertEquals("Night Train\nKofi Mensah", text(rows(screen, 1), 0));
        // The server lost 301 too, leaving only 303.
        assertEquals(Arrays.asList(303), server.collection(userId, "albums"));
    }

    @Test
    public void theFavouriteStationsListAndOpenAndOneUnfavouritedOnItsScreenLeavesTheList() throws Exception {
        // Stations 10, 8 and 7 in that order, so row 1 is station 8.
        server.collection(userId, "stations").addAll(Arrays.asList(10, 8, 7));
        FavouriteStationsActivity screen = opened(R.string.my_music_stations, FavouriteStationsActivity.class);
        RecyclerView list = rows(screen, 3);
        list.getChildAt(1).performClick();
        Intent station = AppProcess.started(StationActivity.class);
        assertEquals("Pop Classics", station.<Station>getParcelableExtra("station_key").getName());
        removedOnItsScreen(screen, station, R.string.unfavourite_title);
        assertEquals("Jazz Nights\nThe best of jazz", text(rows(screen, 2), 0));
        // Removing the middle station leaves 10 and 7 in their order.
        assertEquals(Arrays.asList(10, 7), server.collection(userId, "stations"));
    }

    @Test
    public void theFollowedArtistsListAndOpenAndOneUnfollowedOnItsScreenLeavesTheList() throws Exception {
        // Followed artists are kept as a set, not an ordered list; the test expects row 1 to be
        // artist 203.
        AppProcess.server.part(KotlinContentEndpoints.class).followedArtists.put(userId, new HashSet<>(Arrays.asList(201, 203)));
        FollowedArtistsActivity screen = opened(R.string.my_music_artists, FollowedArtistsActivity.class);
        RecyclerView list = rows(screen, 2);
        list.getChildAt(1).performClick();
        Intent artist = AppProcess.started(ArtistActivity.class);
        assertEquals(203, artist.<Artist>getParcelableExtra("artist_key").getId());
        removedOnItsScreen(screen, artist, R.string.unfollow_title);
        assertEquals("Ana Lima", text(rows(screen, 1), 0));
    }

    @Test
    public void anEmptyCollectionSaysSoAndAFailedLoadOffersARetry() throws Exception {
        FavouriteSongsActivity songs = opened(R.string.my_music_songs, FavouriteSongsActivity.class);
        // With nothing seeded, the songs screen shows its empty view instead of rows.
        AppProcess.runUntil(() -> songs.findViewById(R.id.starredItemsEmpty).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_favourite_songs_title),
                ((TextView) songs.findViewById(R.id.starredItemsEmptyTitle)).getText().toString());

        KotlinContentEndpoints content = AppProcess.server.part(KotlinContentEndpoints.class);
        // The extra id 999 is expected to make the artist load fail, so the error view shows;
        // removing it and pressing retry then loads the one remaining artist.
        content.followedArtists.put(userId, new HashSet<>(Arrays.asList(201, 999)));
        FollowedArtistsActivity artists = opened(R.string.my_music_artists, FollowedArtistsActivity.class);
        AppProcess.runUntil(() -> artists.findViewById(R.id.starredItemsError).getVisibility() == View.VISIBLE);
        content.followedArtists.get(userId).remove(999);
        artists.findViewById(R.id.starredItemsRetryButton).performClick();
        assertEquals("Ana Lima", text(rows(artists, 1), 0));
    }
}
