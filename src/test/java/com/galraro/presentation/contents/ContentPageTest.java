/*
 * Tests the content page screens against the content part of AppProcess's server, in a fresh
 * process per test that is settled afterwards. Pages are opened from content links or routes, then
 * polled until their RecyclerViews, found by a recursive view search, hold the expected item
 * counts. Taps on list items, headings and follow buttons are followed either to the activity they
 * start, read back through AppProcess.started, or to the server's records. Tests that add pages or
 * stations to the server remove them at the end.
 */
package com.galraro.presentation.contents;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galraro.android.host.KotlinContentEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.data.artist.model.Artist;
import com.galraro.data.page.model.Content;
import com.galraro.data.station.model.Station;
import com.galraro.presentation.artist.view.ArtistActivity;
import com.galraro.presentation.common.extensions.IntentExtensionsKt;
import com.galraro.presentation.contents.view.ContentActivity;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.otp.view.MobileRegisterActivity;
import com.galraro.presentation.profile.view.ProfileActivity;
import com.galraro.presentation.station.view.StationActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content pages from their links, and the station and artist screens their lists open. */
@RunWith(RobolectricTestRunner.class)
public class ContentPageTest {

    private Application app;
    /**
     * The content part of the test server; tests edit its maps and remove what they add, so later
     * tests see the standard data.
     */
    private KotlinContentEndpoints server;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        server = AppProcess.server.part(KotlinContentEndpoints.class);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Points the intent at the screen class and runs the activity through setup, which
        // creates, starts and resumes it.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** The screens' answers still on their way arrive before the next test's process starts. */
    @After
    public void settle() throws InterruptedException {
        AppProcess.settle();
    }

    private static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        // Depth-first and in child order; a RecyclerView is collected but not searched, so lists
        // nested inside one are not found.
        if (view instanceof RecyclerView) found.add((RecyclerView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The page of a content link: its title, its lists filled from the server; a tap opens the item. */
    @Test
    public void aContentLinkOpensThePageWithItsListsAndATapOpensTheStation() throws Exception {
        Uri link = Uri.parse("https://nada.example/contents/discover");
        // openUri only starts an activity; AppProcess.started hands back the intent for
        // ContentActivity so the test can build it.
        IntentExtensionsKt.openUri(app, link);
        Intent intent = AppProcess.started(ContentActivity.class);
        assertEquals(link, intent.getData());

        ContentActivity page = open(ContentActivity.class, intent);
        View content = page.findViewById(R.id.contentView);
        // The lists are searched again on each poll because they are only added once the server
        // answers.
        AppProcess.runUntil(() -> lists(content, new ArrayList<>()).size() == 2
                && count(lists(content, new ArrayList<>()).get(0)) == 2 && count(lists(content, new ArrayList<>()).get(1)) == 3);
        assertEquals("Discover", page.getTitle().toString());

        RecyclerView pop = lists(content, new ArrayList<>()).get(0);
        // Measure and layout give the list a size so it binds its children; without them
        // getChildAt would find no rows.
        pop.measure(0, 0);
        pop.layout(0, 0, 1000, 400);
        // Child 1 is the second station in the first list.
        pop.getChildAt(1).performClick();
        Station station = AppProcess.started(StationActivity.class).getParcelableExtra("station_key");
        assertEquals("Pop Classics", station.getName());
    }

    /** A heading's route to another page opens that page on its own screen; an unknown page shows its error. */
    @Test
    public void aRouteOpensItsPageAndAMissingPageShowsTheErrorUntilRetried() throws Exception {
        // The server has no page named new, so the screen must show its error view.
        ContentActivity page = open(ContentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/contents/new")));
        AppProcess.runUntil(() -> page.findViewById(R.id.dynamicContentError).getVisibility() == View.VISIBLE);

        // Serves the discover page under new so the retry succeeds; the entry is removed at the
        // end of the test.
        server.contents.put("new", server.contents.get("discover"));
        page.findViewById(R.id.dynamicContentErrorRetryButton).performClick();
        View content = page.findViewById(R.id.contentView);
        AppProcess.runUntil(() -> lists(content, new ArrayList<>()).size() == 2);
        // The heading is the first view three levels down: container, first section, its header
        // row.
        TextView heading = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.dynamicContentContainer))
                .getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("Pop right now", heading.getText().toString());
        ((View) heading.getParent()).performClick();
        Content rock = AppProcess.started(ContentActivity.class).getParcelableExtra("content_key");
        assertEquals("rock", rock.getContentKey());
        server.contents.remove("new");
    }

    /** A station shows its data and similar stations; an artist's follow is recorded by the server and shown. */
    @Test
    public void theStationAndArtistScreensShowTheirItemAndFollowIsRecorded() throws Exception {
        StationActivity station = open(StationActivity.class, new Intent().putExtra("station_key",
                new Station(3, "Jazz Lounge", null, null, null)));
        // The subtitle comes from the server's data for station 3, so polling waits for that
        // answer.
        AppProcess.runUntil(() -> ((TextView) station.findViewById(R.id.detailSubtitle)).getText().toString().equals("Smooth jazz for late evenings."));

        // The device's user signs in as the app's link start does it.
        open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/9")));
        // Waits until the link start reaches the registration screen before the artist screen is
        // opened.
        AppProcess.started(MobileRegisterActivity.class);
        ArtistActivity artist = open(ArtistActivity.class, new Intent().putExtra("artist_key", new Artist(201, "Ana Lima", null)));
        TextView follow = artist.findViewById(R.id.detailFollow);
        AppProcess.runUntil(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.follow_title), follow.getText().toString());
        follow.performClick();
        AppProcess.runUntil(() -> follow.getText().toString().equals(app.getString(R.string.unfollow_title)));
        // Any follower whose ids include 201 shows the follow was stored by the server.
        assertTrue(server.followedArtists.values().stream().anyMatch(ids -> ids.contains(201)));
        follow.performClick();
        AppProcess.runUntil(() -> follow.getText().toString().equals(app.getString(R.string.follow_title)));
        // After the second click, no follower may still list 201.
        assertTrue(server.followedArtists.values().stream().noneMatch(ids -> ids.contains(201)));
    }

    /** Another user's profile, opened by id, shows them and the follow; following is recorded by the server and shown. */
    @Test
    public void aUsersProfileOpensAndFollowingThemIsRecorded() throws Exception {
        // A second user is registered with a raw PUT; the UserId in the JSON reply is the profile
        // opened below.
        HttpURLConnection register = (HttpURLConnection) new URL("https://services.example/api/v2/users/registerbydevice").openConnection();
        register.setRequestMethod("PUT");
        register.setDoOutput(true);
        register.setRequestProperty("Content-Type", "application/json");
        register.getOutputStream().write("{\"UniqueId\":\"another-phone\",\"DisplayName\":\"Budi\",\"Password\":\"p\"}".getBytes());
        int other = new JsonParser().parse(new InputStreamReader(register.getInputStream())).getAsJsonObject().get("UserId").getAsInt();

        open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/9")));
        AppProcess.started(MobileRegisterActivity.class);
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("profile_id_key", other));
        TextView follow = profile.findViewById(R.id.detailFollow);
        AppProcess.runUntil(() -> follow.getVisibility() == View.VISIBLE);
        // The profile screen must have asked the server for this user's profile.
        assertTrue(AppProcess.server.requests.contains("GET /api/v2/users/" + other + "/profile"));
        assertEquals(app.getString(R.string.follow_title), follow.getText().toString());
        follow.performClick();
        AppProcess.runUntil(() -> follow.getText().toString().equals(app.getString(R.string.unfollow_title)));
        assertTrue(server.followedUsers.values().stream().anyMatch(ids -> ids.contains(other)));
    }

    /** A list by tag shows a page of twenty and asks for the next when its end is shown; the last page ends it. */
    @Test
    public void aTaggedListLoadsPageByPageUntilTheServerHasNoMore() throws Exception {
        // Copies station 7 as ids 1001 to 1025, all tagged many: 25 stations, five more than a
        // page of twenty, so a second page is needed.
        for (int id = 1; id <= 25; id++) {
            JsonObject station = server.stations.get(7).deepCopy();
            station.addProperty("StationId", 1000 + id);
            station.addProperty("Tags", "many");
            server.stations.put(1000 + id, station);
        }
        // A page whose only item is the list of stations tagged many.
        server.contents.put("many", new JsonParser().parse("{\"Title\":[],\"Items\":[{\"Type\":\"stations_bytag\",\"Options\":{\"Tag\":\"many\"}}]}").getAsJsonObject());
        // Cleared so the request count below covers only this page.
        AppProcess.server.requests.clear();
        ContentActivity page = open(ContentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/contents/many")));
        View content = page.findViewById(R.id.contentView);
        AppProcess.runUntil(() -> lists(content, new ArrayList<>()).size() == 1 && count(lists(content, new ArrayList<>()).get(0)) == 20);
        RecyclerView many = lists(content, new ArrayList<>()).get(0);
        many.scrollToPosition(19);
        many.measure(0, 0);
        // A very wide layout after scrolling to row 19 shows the list's end, which must trigger
        // the next-page request.
        many.layout(0, 0, 100000, 400);
        AppProcess.runUntil(() -> count(many) == 25);
        assertTrue(AppProcess.server.requests.contains("GET /api/v2/tags/stations"));
        many.scrollToPosition(24);
        many.layout(0, 0, 100000, 400);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Showing row 24 after all 25 arrived must not ask again, because the short second page
        // ended the list; that leaves exactly two requests.
        assertEquals(2, AppProcess.server.requests.stream().filter(r -> r.equals("GET /api/v2/tags/stations")).count());
        // Removes the added stations and page so later tests see the standard data.
        server.stations.keySet().removeIf(id -> id > 1000);
        server.contents.remove("many");
    }
}
