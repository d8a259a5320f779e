/*
 * Exercises the landing screen against the content part of the test server: its tab bar, the home
 * tab's content and activity feed, a station link, the empty feed's follow action, and search.
 * Tests that need a user first run the splash with a link and wait for number registration, then
 * read the user id under which feeds and followed users are stored. Lists are given a fixed
 * measure and layout inside waits, so rows exist before they are clicked.
 */
package com.galraro.presentation.main;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galraro.android.host.KotlinContentEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.data.artist.model.Artist;
import com.galraro.data.station.model.Station;
import com.galraro.presentation.artist.view.ArtistActivity;
import com.galraro.presentation.feed.view.ActivityFeedView;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.otp.view.MobileRegisterActivity;
import com.galraro.presentation.station.view.StationActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Kotlin landing screen: its tabs, the home tab's content and feed, and search. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    private Application app;
    /**
     * The content part, holding feeds and followed users by user id.
     */
    private KotlinContentEndpoints server;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        server = AppProcess.server.part(KotlinContentEndpoints.class);
    }

    /** The screens' answers still on their way arrive before the next test's process starts. */
    @After
    public void settle() throws InterruptedException {
        AppProcess.settle();
    }

    /** The device's user signs in as the app's link start does it; its id. */
    private int signIn() throws InterruptedException {
        // The same link start a device makes; the wait for registration marks sign-in as complete.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/7"))).setup();
        AppProcess.started(MobileRegisterActivity.class);
        return AppProcess.userId();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // RecyclerView binds children only on layout, so this runs before any getChildAt on the
        // list.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** The home feed's header leads to the Connect tab; an item that fails to load leaves the others to open. */
    @Test
    public void theLandingShowsItsTabsAndTheHomeTabsContentAndFeedAndAFeedItemOpensItsStationAfterOneFailed() throws Exception {
        JsonArray feed = new JsonArray();
        // Two feed items that differ only in target station id; 999 comes first, so row 0 is the
        // one expected to fail and row 1 opens station 8.
        for (String station : new String[]{"999", "8"}) {
            JsonObject item = new JsonObject();
            for (String[] field : new String[][]{{"SourceId", "7"}, {"SourceType", "User"}, {"Image", ""}, {"DisplayName", "Ann"},
                    {"Action", "liked"}, {"TargetType", "Station"}, {"TargetId", station},
                    {"TargetDisplayName", "Pop Classics"}}) item.addProperty(field[0], field[1]);
            item.add("Date", new Gson().toJsonTree(new Date(0)));
            feed.add(item);
        }
        // Sign-in happens first because the feed is stored under the id it returns.
        server.feeds.put(signIn(), feed);

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        TabLayout tabs = landing.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(app.getString(R.string.home_title), tabs.getTabAt(0).getText().toString());
        RecyclerView feedList = landing.findViewById(R.id.feedList);
        // The feed must hold both items before the home content is checked.
        AppProcess.runUntil(() -> feedList.getAdapter().getItemCount() == 2);
        View home = landing.findViewById(R.id.homeContentView);
        // The home content's list is found by a tag equal to the RecyclerView class's simple name
        // and must show four items.
        AppProcess.runUntil(() -> home.findViewWithTag(RecyclerView.class.getSimpleName()) != null
                && ((RecyclerView) home.findViewWithTag(RecyclerView.class.getSimpleName())).getAdapter().getItemCount() == 4);
        View header = landing.findViewById(R.id.activityFeedView).findViewById(R.id.layoutHeader);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The feed header is expected to switch to tab index 2.
        header.performClick();
        assertEquals(2, tabs.getSelectedTabPosition());

        laidOut(feedList).getChildAt(0).performClick();
        // The failing item shows a toast and leaves the screen in place, so the next item can
        // still be tapped.
        AppProcess.runUntil(() -> app.getString(R.string.loading_station_error).equals(ShadowToast.getTextOfLatestToast()));
        feedList.getChildAt(1).performClick();
        Station station = AppProcess.started(StationActivity.class).getParcelableExtra("station_key");
        assertEquals("Pop Classics", station.getName());
    }

    @Test
    public void aStationLinkOpensThatStationsScreen() throws Exception {
        signIn();
        // A landing screen with a station link opens that station directly.
        Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/8"))).setup();
        Station station = AppProcess.started(StationActivity.class).getParcelableExtra("station_key");
        assertEquals("Pop Classics", station.getName());
    }

    @Test
    public void followUsOnAnEmptyFeedFollowsTheAppsOwnProfile() throws Exception {
        int userId = signIn();
        ViewGroup pages = Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.viewpager);
        View feed = null;
        // Finds the feed page among the pager's children; feed stays null if no child is an
        // ActivityFeedView.
        for (int i = 0; i < pages.getChildCount(); i++) if (pages.getChildAt(i) instanceof ActivityFeedView) feed = pages.getChildAt(i);
        View follow = feed.findViewById(R.id.textViewFollowMainProfile), error = feed.findViewById(R.id.feedError);
        AppProcess.runUntil(() -> follow.getVisibility() == View.VISIBLE);
        follow.performClick();
        // Ends on either outcome, the error view showing or a followed user whose profile JSON
        // contains the main-profile name in quotes; the next assertion then requires that it was
        // not the error.
        AppProcess.runUntil(() -> error.getVisibility() == View.VISIBLE || server.followedUsers.getOrDefault(userId, new HashSet<>())
                .stream().anyMatch(id -> AppProcess.server.profile(id).toString().contains("\"" + app.getString(R.string.main_profile) + "\"")));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void searchShowsResultsByKindANoMatchSaysSoAndAResultOpensItsItem() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Toolbar toolbar = landing.findViewById(R.id.toolbar);
        toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        RecyclerView results = landing.findViewById(R.id.searchResults);

        search.setQuery("River", true);   // an artist, an album and a song
        // Ten adapter items, headings included, with row 0 the top-hit heading.
        AppProcess.runUntil(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() == 10);
        TextView first = (TextView) laidOut(results).getChildAt(0);
        assertEquals(app.getString(R.string.search_top_hit_heading), first.getText().toString());

        search.setQuery("nothing like it", true);
        TextView none = landing.findViewById(R.id.noSearchResultsTitle);
        AppProcess.runUntil(() -> none.getText().toString().equals(app.getString(R.string.no_search_results_heading, "nothing like it")));

        search.setQuery(" a ", true);
        search.setQuery("River", true);
        AppProcess.runUntil(() -> results.getVisibility() == View.VISIBLE);
        // Row 3 is expected to be the artist result with id 202.
        laidOut(results).getChildAt(3).performClick();
        Artist artist = AppProcess.started(ArtistActivity.class).getParcelableExtra("artist_key");
        assertEquals(202, artist.getId());
    }
}
