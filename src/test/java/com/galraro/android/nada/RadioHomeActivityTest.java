/*
 * Checks the radio home's landing tabs and its navigation against the AppProcess server. Each test
 * opens the home through HomeScreen, waits with AppProcess.runUntil for lists to fill from server
 * answers, and then checks item counts, the title bar, toasts and dialogs. The tab helper reaches
 * a landing tab through the LandingFragmentHost's child fragment manager. The pull helper runs a
 * tab's refresh without a touch gesture. HomeScreen.close runs after each test.
 */
package com.galraro.android.nada;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galraro.android.constants.ActivityConstants;
import com.galraro.android.nada.adapters.HomePageAdapter;
import com.galraro.android.nada.viewholder.HomePageViewHolder;
import com.galraro.android.host.StubServer;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.nada.fragments.LandingFragmentHost;
import com.galraro.android.nada.fragments.StationInfoFragmentHost;
import com.galraro.android.nada.fragments.landing.CreateFragment;
import com.galraro.android.nada.fragments.landing.HomeFragment;
import com.galraro.android.nada.fragments.landing.RecentFragment;
import com.galraro.android.nada.fragments.landing.StationsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.galraro.android.nada.HomeScreen.fragment;
import static com.galraro.android.nada.HomeScreen.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The radio home screen and its landing tabs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RadioHomeActivityTest {

    /**
     * The current test's home; one test closes it and opens a second one.
     */
    private RadioHomeActivity home;

    @After
    public void close() throws InterruptedException {
        HomeScreen.close();
    }

    /**
     * Landing tabs live in the landing host's child fragment manager, not in the home's own.
     */
    private <T extends android.app.Fragment> T tab(Class<T> type) {
        return fragment(fragment(home.getFragmentManager(), LandingFragmentHost.class).getChildFragmentManager(), type);
    }

    private static void pull(View fragment, int refreshId) {
        // The private mListener field is read by reflection and called directly, which starts the
        // tab's refresh as a pull would.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment.findViewById(refreshId);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    private String title() {
        return ((TextView) home.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    @Test
    public void afterTheSplashTheLandingTabsShowTheirListsFromTheServer() throws Exception {
        home = HomeScreen.open(null);
        View homeTab = tab(HomeFragment.class).getView(), stations = tab(StationsFragment.class).getView();
        // four page items for a user of no stated gender, and the "more" tile
        AppProcess.runUntil(() -> items(homeTab, R.id.recycler_view) == 5);
        // a tile's holder that the "more" tile takes over keeps no picture
        HomePageAdapter tiles = (HomePageAdapter) ((RecyclerView) homeTab.findViewById(R.id.recycler_view)).getAdapter();
        // One holder is bound to tile 1 first and then to the last tile, so the null drawable
        // shows that the last binding clears the picture left by the earlier one.
        HomePageViewHolder holder = tiles.createViewHolder((ViewGroup) homeTab, tiles.getItemViewType(1));
        tiles.bindViewHolder(holder, 1);
        tiles.bindViewHolder(holder, tiles.getItemCount() - 1);
        assertNull(holder.imageView.getDrawable());
        GlobalCache.getCurrentUser().setGender(ActivityConstants.GENDER_FEMALE);   // and the tile meant for women
        // The pull reloads the tab using the changed cached gender, and the list grows from five
        // items to six.
        pull(homeTab, R.id.homeRefresh);
        AppProcess.runUntil(() -> items(homeTab, R.id.recycler_view) == 6);
        // The stations tab lists 5 browse stations and 1 exclusive station.
        AppProcess.runUntil(() -> items(stations, R.id.recycler_view_browse) == 5 && items(stations, R.id.recycler_view_exclusive) == 1);
        LinearLayout artists = (LinearLayout) tab(CreateFragment.class).getView().findViewById(R.id.trendingList);
        AppProcess.runUntil(() -> artists.getChildCount() > 0);
        TextView first = (TextView) ((ViewGroup) artists.getChildAt(0)).getChildAt(0);
        assertEquals("r Dara Senja", first.getText().toString());
        // A new user has no recent stations, so the recent tab shows its empty view.
        assertEquals(View.VISIBLE, tab(RecentFragment.class).getView().findViewById(R.id.emptyGallery).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheTabAndAServerErrorShowsTheTabsMessage() throws Exception {
        home = HomeScreen.open(null);
        View stations = tab(StationsFragment.class).getView();
        AppProcess.runUntil(() -> items(stations, R.id.recycler_view_browse) == 5);
        // Before any play, the recently played list is empty.
        assertEquals(0, items(stations, R.id.recyclerRecentlyPlayed));
        AppProcess.server.requests.clear();
        pull(stations, R.id.stationsRefresh);
        // A stations pull must request the station list, the unlocked stations and the last played
        // stations, in any order.
        AppProcess.runUntil(() -> AppProcess.server.requests.containsAll(java.util.Arrays.asList("GET /api/v2/stations",
                "GET /api/v2/stations/unlockedstations", "GET /api/v2/stations/getmylastplayed")));
        // After the server stops, a pull on the home tab fails and shows home_page_error.
        StubServer.stop();
        pull(tab(HomeFragment.class).getView(), R.id.homeRefresh);
        AppProcess.runUntil(() -> home.getString(R.string.home_page_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anArtistOnTheCreateTabMakesAStationThatOpensAndJoinsTheUsersStations() throws Exception {
        home = HomeScreen.open(null);
        LinearLayout artists = (LinearLayout) tab(CreateFragment.class).getView().findViewById(R.id.trendingList);
        AppProcess.runUntil(() -> artists.getChildCount() > 0);
        ((ViewGroup) artists.getChildAt(0)).getChildAt(0).performClick();
        // Tapping a trending artist creates a station named after that artist; the title bar is
        // awaited and the subtitle must read label_my_radio.
        AppProcess.runUntil(() -> "Dara Senja Radio".equals(title()));
        assertEquals(home.getString(R.string.label_my_radio), ((TextView) home.findViewById(R.id.actionBarSubtitle)).getText().toString());

        // Back returns to the tabs, and a stations pull must then list the new station under
        // recently played.
        home.onBackPressed();
        View stations = tab(StationsFragment.class).getView();
        pull(stations, R.id.stationsRefresh);
        AppProcess.runUntil(() -> items(stations, R.id.recyclerRecentlyPlayed) == 1);
    }

    @Test
    public void aGuestPastFiveStationsIsOfferedAnAccountInstead() throws Exception {
        home = HomeScreen.open(null);
        // A stored created-stations count of 6 puts the guest past the limit, so a tap on an
        // artist shows a dialog and no addbyseed request is sent.
        com.galraro.android.util.PreferenceUtils.setCreatedStationsCount(home, 6);
        LinearLayout artists = (LinearLayout) tab(CreateFragment.class).getView().findViewById(R.id.trendingList);
        AppProcess.runUntil(() -> artists.getChildCount() > 0);
        ((ViewGroup) artists.getChildAt(0)).getChildAt(0).performClick();
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppProcess.server.requests.stream().noneMatch(r -> r.startsWith("POST /api/v2/stations/addbyseed")));
    }

    @Test
    public void aStationTappedOpensItsScreenAndBackReturnsToTheTabsThenAsksBeforeLeaving() throws Exception {
        home = HomeScreen.open(null);
        android.support.v7.widget.RecyclerView browse =
                (android.support.v7.widget.RecyclerView) tab(StationsFragment.class).getView().findViewById(R.id.recycler_view_browse);
        // Browse position 1 is awaited, then tapped, and its station's title must appear.
        AppProcess.runUntil(() -> browse.findViewHolderForAdapterPosition(1) != null);
        browse.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppProcess.runUntil(() -> "Rock Nation".equals(title()));

        // The first back leaves the station host and returns to the LANDING context; a second back
        // asks message_confirm_exit, and the dialog's positive button finishes the home.
        home.onBackPressed();
        AppProcess.runUntil(() -> fragment(home.getFragmentManager(), StationInfoFragmentHost.class) == null);
        assertEquals(RadioUIContext.LANDING, home.getCurrentContext());
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.message_confirm_exit), org.robolectric.Shadows.shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppProcess.runUntil(home::isFinishing);
    }

    @Test
    public void aLinkToAStationOpensItAndOneToAMissingStationSaysSo() throws Exception {
        // A station link opens that station. The home is closed before a second one is opened with
        // a station id the server does not know, which must show station_error.
        home = HomeScreen.open("nadakita://stations/3");
        AppProcess.runUntil(() -> "Jazz Lounge".equals(title()));
        HomeScreen.close();

        home = HomeScreen.open("nadakita://stations/99");
        AppProcess.runUntil(() -> home.getString(R.string.station_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
