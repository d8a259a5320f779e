/*
 * Drives the home screen that HomeScreen opens. One test types queries into the search fragment
 * and picks a result. The other seeds a station, adds a like and a dislike through ServicesAPI,
 * routes to that station and checks its info tabs. search() waits for the progress bar to stop
 * being VISIBLE before reading the list's adapter, and row() reads the first row only. After each
 * test, close lets the app settle and then destroys its services, so late answers and the player's
 * stream server do not carry into the next test.
 */
package com.galraro.android.nada;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.nada.fragments.LandingFragmentHost;
import com.galraro.android.nada.fragments.StationInfoFragmentHost;
import com.galraro.android.nada.fragments.landing.HomeFragment;
import com.galraro.android.nada.fragments.search.SearchFragment;
import com.galraro.android.nada.fragments.stationinfo.StationDislikesFragment;
import com.galraro.android.nada.fragments.stationinfo.StationLikesFragment;
import com.galraro.android.nada.fragments.stationinfo.StationOverviewFragment;
import com.galraro.android.util.TunedRouter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galraro.android.nada.HomeScreen.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Search for an artist to seed a station, and a station's info screen with its overview, likes and dislikes. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndStationInfoTest {

    private RadioHomeActivity home;

    @After
    public void close() throws InterruptedException {
        HomeScreen.close();
    }

    private String title() {
        // The action bar title names the current screen; the tests wait on it to know that
        // navigation has finished.
        return ((TextView) home.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    /** Types the query; returns the rows once the search for it is answered (the spinner gone). */
    private ListAdapter search(SearchFragment search, String query) throws Exception {
        ((TextView) search.getView().findViewById(R.id.searchField)).setText(query);
        // The spinner's visibility marks the answer, not a fixed delay; runUntil fails the test if
        // it never hides.
        AppProcess.runUntil(() -> search.getView().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return ((ListView) search.getView().findViewById(R.id.listViewSearch)).getAdapter();
    }

    private static String row(ListAdapter results, int id) {
        // getView with no recycled view builds a fresh row, so the text read here is what the
        // adapter binds for position 0.
        TextView text = (TextView) results.getView(0, null, null).findViewById(id);
        // A hidden text view gives null, so one helper serves both the result row and the empty
        // row.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void aQueryListsTheMatchingArtistsAndPickingOneMakesItsStation() throws Exception {
        home = HomeScreen.open(null);
        LandingFragmentHost landing = fragment(home.getFragmentManager(), LandingFragmentHost.class);
        // Tapping the home search field adds SearchFragment later, so the next line has to wait
        // for it.
        fragment(landing.getChildFragmentManager(), HomeFragment.class).getSearchField().performClick();
        AppProcess.runUntil(() -> fragment(home.getFragmentManager(), SearchFragment.class) != null);
        SearchFragment search = fragment(home.getFragmentManager(), SearchFragment.class);

        // The query matches a track title, but the row shows the artist it belongs to.
        ListAdapter results = search(search, "hujan");   // a track of the artist's
        assertEquals(1, results.getCount());
        assertEquals("Dara Senja", row(results, R.id.title));
        results = search(search, "zzz");
        // With no matches, the list shows a single row whose empty label is visible.
        assertEquals(home.getString(R.string.label_search_no_results), row(results, R.id.text_view_empty));
        // A two-letter query leaves the list with no adapter at all.
        assertNull(search(search, "la"));

        results = search(search, "lantern");
        // Picking the first result makes its station; the title then shows the station name
        // followed by " Radio".
        results.getView(0, null, null).performClick();
        AppProcess.runUntil(() -> "The Lanterns Radio".equals(title()));
    }

    @Test
    public void aStationsInfoShowsItsOverviewAndTheUsersVotesWhichCanBeRemoved() throws Exception {
        home = HomeScreen.open(null);
        ServicesAPI api = ServicesAPI.getInstance();
        // HomeScreen.call waits for each answer, so the seed is in place before the votes on
        // station 100 are sent.
        HomeScreen.call(done -> api.postAddBySeed(home, 1, "Artist", HomeScreen.as(done)));
        HomeScreen.call(done -> api.stationLikeTrack(home, 100, 2, HomeScreen.as(done)));
        HomeScreen.call(done -> api.stationDislikeTrack(home, 100, 1, HomeScreen.as(done)));

        // Routing by URL opens the station's info as a link would, without tapping through the
        // screens.
        TunedRouter.routeURL("stations/100");
        AppProcess.runUntil(() -> "Dara Senja Radio".equals(title()));
        StationInfoFragmentHost info = fragment(home.getFragmentManager(), StationInfoFragmentHost.class);
        View overview = fragment(info.getChildFragmentManager(), StationOverviewFragment.class).getView();
        assertEquals("Songs like Dara Senja.", ((TextView) overview.findViewById(R.id.stationDescription)).getText().toString());
        // Both sections become visible only once their own loads are answered, so the test waits
        // for both.
        AppProcess.runUntil(() -> overview.findViewById(R.id.sectionSimilar).getVisibility() == View.VISIBLE
                && overview.findViewById(R.id.sectionArtists).getVisibility() == View.VISIBLE);
        assertEquals("Dara Senja, Kopi Pagi", ((TextView) overview.findViewById(R.id.stationArtists)).getText().toString());
        assertEquals(3, ((android.view.ViewGroup) overview.findViewById(R.id.similarStations)).getChildCount());

        RecyclerView likes = (RecyclerView) fragment(info.getChildFragmentManager(), StationLikesFragment.class).getView().findViewById(R.id.listView);
        RecyclerView dislikes = (RecyclerView) fragment(info.getChildFragmentManager(), StationDislikesFragment.class).getView().findViewById(R.id.listView);
        // View holders exist only after each RecyclerView has laid out rows for answered data.
        AppProcess.runUntil(() -> likes.findViewHolderForAdapterPosition(0) != null && dislikes.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Hujan Bulan Juni", ((TextView) likes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Morning Light", ((TextView) dislikes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());

        // The action on the liked row removes that vote, so the list empties and its empty view
        // shows.
        likes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemAction).performClick();
        AppProcess.runUntil(() -> likes.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, ((View) likes.getParent()).findViewById(R.id.empty).getVisibility());
        // A 404 for the user's like votes shows that the removal reached the server, not just the
        // list.
        assertEquals(404, HomeScreen.call(done -> api.getStationUserVotes(home, 100, "Like", "Track", HomeScreen.as(done))));
    }
}
