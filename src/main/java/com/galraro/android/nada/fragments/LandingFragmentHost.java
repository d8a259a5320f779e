package com.galraro.android.nada.fragments;

import android.app.Fragment;
import android.util.Pair;

import com.galraro.android.model.StationModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.activity.TunedHostFragment;
import com.galraro.android.nada.fragments.landing.BrowseFragment;
import com.galraro.android.nada.fragments.landing.CreateFragment;
import com.galraro.android.nada.fragments.landing.HomeFragment;
import com.galraro.android.nada.fragments.landing.RecentFragment;
import com.galraro.android.nada.fragments.landing.StationsFragment;
import com.galraro.android.nada.fragments.pager.FragmentVector;

import java.util.List;

/**
 * The landing screen: tabs for the home page, the stations, the trending artists to create a
 * station from (only when the app allows creating stations) and the recently played stations.
 * The home page's "more" tile opens index 1, the stations tab. The browse page is held last in the
 * pager without a tab of its own.
 */
public class LandingFragmentHost extends TunedHostFragment {

    private HomeFragment homeFragment;
    private StationsFragment stationsFragment;
    private CreateFragment createFragment;
    private RecentFragment recentFragment;
    private BrowseFragment browseFragment;

    @Override
    protected int getLayout() {
        return R.layout.fragment_host;
    }

    @Override
    protected void initialise() {
        // Fragment.instantiate builds each page through its public no-argument constructor.
        homeFragment = (HomeFragment) Fragment.instantiate(activity, HomeFragment.class.getName());
        stationsFragment = (StationsFragment) Fragment.instantiate(activity, StationsFragment.class.getName());
        recentFragment = (RecentFragment) Fragment.instantiate(activity, RecentFragment.class.getName());
        browseFragment = (BrowseFragment) Fragment.instantiate(activity, BrowseFragment.class.getName());

        FragmentVector fragments = new FragmentVector();
        addFragment(fragments, homeFragment);
        addFragment(fragments, stationsFragment);
        // Without this flag the create page is never built and createFragment stays null, so the
        // recent and browse pages each move down one index. Home at 0 and stations at 1 keep their
        // indices either way.
        if (getResources().getBoolean(R.bool.allow_create_station)) {
            createFragment = (CreateFragment) Fragment.instantiate(activity, CreateFragment.class.getName());
            addFragment(fragments, createFragment);
        }
        addFragment(fragments, recentFragment);
        addFragment(fragments, browseFragment);

        // Every page but the last (browse) gets a tab.
        setupViewPager(fragments, getCurrentIndex(), null, fragments.size() - 1);
    }

    /**
     * The tab label is the page's own title resource, read from the activity.
     */
    private void addFragment(FragmentVector fragments, TunedFragment fragment) {
        fragments.add(Pair.create((Fragment) fragment, activity.getString(fragment.getTitleResource())));
    }

    /**
     * The navigation icon of the landing screen opens the profile and settings.
     */
    public void navIconClicked() {
        // Settings opens on its account tab.
        activity.initialiseSettings(null, SettingsFragmentHost.ACCOUNT_INDEX);
    }

    /**
     * Shows the stations on the recent tab; null or an empty list shows its empty message.
     */
    public void populateRecentlyPlayed(List<StationModel> stations) {
        // Before initialise builds the pages there is no recent page, and the list is dropped, not
        // kept for later.
        if (recentFragment != null) {
            recentFragment.populateRecentStations(stations);
        }
    }

    /**
     * The activity's list of recent stations changed (null after a logout): the recent tab shows
     * the new list, so no other user's stations stay on it.
     */
    public void setRecent(List<StationModel> recent) {
        // Fills the recent tab whether the new list is null, empty or full, so whatever it showed
        // before is replaced.
        populateRecentlyPlayed(recent);
    }

    @Override
    protected void notifyDataSetChanged() {
        // Does nothing while the pager adapter does not exist yet.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.label_home;
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.LANDING;
    }

    @Override
    public void setActivityTitle() {
        // The landing screen has no title; its navigation icon is the menu icon.
        getController().setActivityTitle(null, null, null, null, true);
    }
}
