/*
 * Builds the stations landing screen out of three lists: a horizontal recently-played strip, a
 * vertical browse grid of presets, and a horizontal row of unlocked stations under its own
 * heading. Each list is filled by an asynchronous Retrofit call. Its callback builds a fresh
 * StationGridAdapter whose click handler fetches full station details by id and passes them to the
 * controller, or shows an error toast. onCreateView inflates the view, wires swipe-to-refresh,
 * calls layout() to configure the lists and start the first loads, then registers a local
 * broadcast receiver and stamps the refresh time. Later reloads come from a swipe, from refresh()
 * once an hour has passed, or from the broadcast, which reloads only recently played.
 */
package com.galraro.android.nada.fragments.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.PagedStationModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.adapters.StationGridAdapter;
import com.galraro.android.nada.widget.CustomSwipeToRefresh;
import com.galraro.android.nada.widget.GridAutoFitLayoutManager;
import com.galraro.android.nada.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for the landing screen; onCreateView casts its host to RadioHomeActivity and stores it
 * in the inherited activity field, which every callback below uses for the adapters, theme, toasts
 * and authorizeLogin.
 */
public class StationsFragment extends TunedFragment {

    private RecyclerView recyclerRecentlyPlayed;
    /**
     * Each of the three adapter fields is replaced by a new adapter on every successful load of
     * its list and is never updated in place.
     */
    private StationGridAdapter recentlyPlayedAdapter;
    private StationGridAdapter browseAdapter;
    private StationGridAdapter exclusiveAdapter;
    /**
     * Empty-state block for recently played: hidden when that load succeeds, shown when it fails
     * for a reason other than an invalid grant.
     */
    private LinearLayout emptyGallery;

    private RecyclerView browseRecyclerView;

    private RecyclerView exclusiveRecyclerView;
    private LinearLayout exclusiveLayout;
    /**
     * Non-null only between onCreateView and onDestroyView; it is cleared when unregistered so a
     * second onDestroyView does not unregister it again.
     */
    private RefreshReceiver refreshReceiver;
    private CustomSwipeToRefresh stationsRefresh;
    /**
     * Time in milliseconds of the last refresh() call or view creation; 0 means no view has been
     * created yet, so refresh() before that only records the time and loads nothing.
     */
    private long lastRefreshed = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no container the fragment has no UI and returns before any view field is set, so
        // nothing that touches those fields may run in that case.
        if (container == null) {
            return null;
        }
        // The cast needs the hosting activity to be a RadioHomeActivity, otherwise it throws
        // ClassCastException.
        activity = ((RadioHomeActivity) getActivity());
        setMainView(inflater.inflate(R.layout.fragment_stations, container, false));

        stationsRefresh = (CustomSwipeToRefresh) getMainView().findViewById(R.id.stationsRefresh);
        // A swipe reloads all three lists, but only the browse load gets true, so the spinner
        // stops when the browse call finishes, whether the other two have finished or not.
        stationsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBrowseAdapter(true);
                loadExclusiveAdapter();
                loadRecentlyPlayed();
            }
        });

        stationsRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Finds and configures the views and starts the first load of every list, so it must run
        // after the main view is set.
        layout();

        refreshReceiver = new RefreshReceiver();
        // The receiver reloads only the recently-played list when a "REFRESH_RECENTLY_PLAYED"
        // local broadcast arrives. It is registered against the activity and stays active
        // only while this view exists.
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, new IntentFilter("REFRESH_RECENTLY_PLAYED"));

        // With the stamp set here, a refresh() within the first hour of creation reloads nothing.
        lastRefreshed = System.currentTimeMillis(); //set initial refresh time
        return getMainView();
    }

    @Override
    public void onResume() {
        // No work on resume; timed reloads come only through refresh().
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // The null check makes this safe to reach more than once for the same registration.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Reloads all three lists only if at least 60 * 60 * 1000 = 3,600,000 ms have passed since the
     * last stamp, and restamps on every call, including skipped ones. Example: created at t=0,
     * called at 30 min (skipped, stamp moves to 30), then at 80 min (50-minute gap, skipped
     * again), then at 140 min (60 minutes, reloads).
     */
    @Override
    public void refresh() {
        if (lastRefreshed > 0) {
            if ((System.currentTimeMillis() - lastRefreshed) >= 60 * 60 * 1000) {
                // The spinner is set through the view's message queue so it runs on the UI thread
                // after work already queued; the browse load below, started with true, turns it
                // off.
                stationsRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        stationsRefresh.setRefreshing(true);
                    }
                });

                loadBrowseAdapter(true);
                loadExclusiveAdapter();
                loadRecentlyPlayed();
            }
        }

        lastRefreshed = System.currentTimeMillis();
    }
    /**
     * Reacts to the local broadcast registered in onCreateView by reloading only the
     * recently-played list.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            loadRecentlyPlayed();
        }
    }


    /**
     * Configures each list's layout manager and decoration before starting its load, so an answer
     * that arrives early always finds the list ready for an adapter.
     */
    private void layout() {
        emptyGallery = (LinearLayout) getMainView().findViewById(R.id.emptyGallery);

        //Recently Played shit
        recyclerRecentlyPlayed = (RecyclerView) getMainView().findViewById(R.id.recyclerRecentlyPlayed);

        // Recently played scrolls sideways in a single row.
        LinearLayoutManager layoutManager  = new LinearLayoutManager(getActivity().getBaseContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerRecentlyPlayed.setLayoutManager(layoutManager);
        // Decorations are added only here, and layout() runs once per newly inflated view, so they
        // do not pile up.
        recyclerRecentlyPlayed.addItemDecoration(new SpacingItemDecoration());
        loadRecentlyPlayed();

        //Browse grid shit
        TextView emptyRadio = (TextView) getMainView().findViewById(R.id.emptyImage);
        // The empty-state image is a TextView, so it gets the font loaded from the assets file
        // each time the view is created.
        Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
        emptyRadio.setTypeface(customFont);
        browseRecyclerView = (RecyclerView) getMainView().findViewById(R.id.recycler_view_browse);
        // Width requested per grid column is the grid image size plus the base padding; with an
        // image of 100 px and padding of 8 px, each column asks for 108 px.
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.station_grid_image) + getResources().getDimensionPixelSize(R.dimen.base_padding);
        GridAutoFitLayoutManager gridAutoFitLayoutManager = new GridAutoFitLayoutManager(getActivity(), columnWidth, LinearLayoutManager.VERTICAL, false);
        // Nested scrolling is turned off for the grid, so it takes no part in nested scroll
        // dispatch with an enclosing scrolling parent.
        browseRecyclerView.setNestedScrollingEnabled(false);
        browseRecyclerView.setLayoutManager(gridAutoFitLayoutManager);
        browseRecyclerView.addItemDecoration(new SpacingItemDecoration());
        // false because no spinner was started for the first load, so there is none to stop.
        loadBrowseAdapter(false);

        //Exclusive grid shit
        exclusiveLayout = (LinearLayout) getMainView().findViewById(R.id.layout_exclusive_heading);
        exclusiveRecyclerView = (RecyclerView) getMainView().findViewById(R.id.recycler_view_exclusive);
        LinearLayoutManager exclusiveLayoutManager  = new LinearLayoutManager(getActivity().getBaseContext());
        exclusiveLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        exclusiveRecyclerView.setLayoutManager(exclusiveLayoutManager);
        exclusiveRecyclerView.addItemDecoration(new SpacingItemDecoration());
        loadExclusiveAdapter();
        // Runs last because it looks up headings and empty-state views in the main view that was
        // just configured.
        applyTheme();
    }

    /**
     * Requests presets with the arguments 1 and 100, saves the results through DbModel, and
     * installs a new grid adapter; isRefresh tells the callbacks whether they must stop the swipe
     * spinner.
     */
    private void loadBrowseAdapter(final boolean isRefresh) {
        // Captured for the click listener, which reads whatever adapter is on this view at click
        // time rather than the one built in this call.
        final RecyclerView browseRV = browseRecyclerView;
        MetadataAPI.getInstance().getPresets(1, 100, new Callback<PagedStationModel>() {
            @Override
            public void onResponse(final Call<PagedStationModel> call, final Response<PagedStationModel> response) {
                // A null body, which Retrofit returns for an unsuccessful response, keeps the
                // current grid unchanged and only stops the spinner.
                if (response.body() == null) {
                    if (isRefresh) {
                        stationsRefresh.setRefreshing(false);
                    }
                    return;
                }

                // Results are stored before the adapter is built from the same list.
                DbModel.saveAllStations(response.body().getResults());
                browseAdapter = new StationGridAdapter(activity, response.body().getResults(), TunedTheme.getInstance(activity).getColourMainText(), new RecyclerViewClickListener() {

                    @Override
                    public void onRecyclerViewItemClick(final View v, final int position) {
                        // The progress dialog opened here is closed in both station callbacks
                        // before anything else happens.
                        getController().showProgressDialog(true);
                        StationGridAdapter stationGridAdapter = (StationGridAdapter) browseRV.getAdapter();
                        StationModel stationModel = stationGridAdapter.getItem(position);

                        MetadataAPI.getInstance().getStation(stationModel.getStationId(), new Callback<StationModel>() {
                            @Override
                            public void onResponse(final Call<StationModel> call, final Response<StationModel> response) {
                                getController().hideProgressDialog();
                                try {
                                    // A 404 shows the error toast and then calls refresh(), which
                                    // reloads the lists only if an hour has passed since the last
                                    // stamp and otherwise just restamps.
                                    if (response.code() == 404) {
                                        // isAdded guards the toast because getActivity() can
                                        // return null once the fragment is detached.
                                        if (isAdded()) {
                                            Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                        }
                                        refresh();
                                    } else if (response.body() != null) {
                                        getController().stationInformationClicked(response.body(), false);
                                    } else if (isAdded()) {
                                            Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                        }
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(final Call<StationModel> call, final Throwable t) {
                                // The dialog is closed before the toast, so it closes even if the
                                // toast throws.
                                getController().hideProgressDialog();
                                try {
                                    if (isAdded()) {
                                        Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                });

                // The new adapter replaces the old one in full.
                browseRecyclerView.setAdapter(browseAdapter);

                if (isRefresh) {
                    stationsRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(final Call<PagedStationModel> call, final Throwable t) {
                if (isRefresh) {
                    stationsRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads the unlocked stations and shows or hides the heading and the row together; it never
     * touches the swipe spinner, so a swipe does not wait for it.
     */
    public void loadExclusiveAdapter() {
        final RecyclerView exclusiveRV = exclusiveRecyclerView;
        ServicesAPI.getInstance().getUnlockedStations(getActivity(), new Callback<List<StationModel>>() {
            @Override
            public void onResponse(final Call<List<StationModel>> call, final Response<List<StationModel>> response) {
                // An error body (a non-2xx reply) or an empty body hides the whole section instead
                // of showing an empty row.
                if (response.errorBody() != null || response.body() == null) {
                    exclusiveLayout.setVisibility(View.GONE);
                    exclusiveRecyclerView.setVisibility(View.GONE);
                    return;
                } else {

                    exclusiveLayout.setVisibility(View.VISIBLE);
                    exclusiveRecyclerView.setVisibility(View.VISIBLE);

                    // The adapter is built straight from the reply list, with nothing saved
                    // through DbModel, unlike the browse grid.
                    exclusiveAdapter = new StationGridAdapter(activity, response.body(), TunedTheme.getInstance(activity).getColourMainText(), new RecyclerViewClickListener() {
                        @Override
                        public void onRecyclerViewItemClick(final View v, final int position) {
                            getController().showProgressDialog(true);
                            StationGridAdapter stationGridAdapter = (StationGridAdapter) exclusiveRV.getAdapter();
                            StationModel stationModel = stationGridAdapter.getItem(position);
                            // Clicks fetch full details by id and handle 404, empty body and
                            // failure the same way as the browse grid.
                            MetadataAPI.getInstance().getStation(stationModel.getStationId(), new Callback<StationModel>() {
                                @Override
                                public void onResponse(final Call<StationModel> call, final Response<StationModel> response) {
                                    getController().hideProgressDialog();
                                    try {
                                        if (response.code() == 404) {
                                            if (isAdded()) {
                                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                            }
                                            // refresh() here follows the same hourly rule, so a
                                            // 404 soon after the last reload reloads nothing.
                                            refresh();
                                        } else if (response.body() != null) {
                                            getController().stationInformationClicked(response.body(), false);
                                        } else if (isAdded()) {
                                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                            }
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(final Call<StationModel> call, final Throwable t) {
                                    // Closes the dialog before the guarded toast so a failed toast
                                    // cannot leave it open.
                                    getController().hideProgressDialog();

                                    try {
                                        if (isAdded()) {
                                            Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });


                        }
                    });

                    exclusiveRecyclerView.setAdapter(exclusiveAdapter);
                }
            }

            @Override
            public void onFailure(final Call<List<StationModel>> call, final Throwable t) {
                // A failed call hides the heading and the row the same way an error reply does.
                exclusiveLayout.setVisibility(View.GONE);
                exclusiveRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the recently-played list; a reply with a body installs a new adapter and hides the
     * empty state, while a reply with a null body changes nothing on screen.
     */
    private void loadRecentlyPlayed() {
        // Captured for the click listener, which reads the adapter set on this view at click time.
        final RecyclerView recentlyPlayedRV = recyclerRecentlyPlayed;
        ServicesAPI servicesAPI = ServicesAPI.getInstance();
        servicesAPI.getLastPlayed(activity,
                        new Callback<List<StationModel>>() {
                            @Override
                            public void onResponse(final Call<List<StationModel>> call, final Response<List<StationModel>> response) {
                                if (response.body() != null) {
                                    recentlyPlayedAdapter = new StationGridAdapter(activity, response.body(), TunedTheme.getInstance(activity).getColourMainText(), new RecyclerViewClickListener() {
                                        @Override
                                        public void onRecyclerViewItemClick(final View v, final int position) {
                                            getController().showProgressDialog(true);
                                            StationGridAdapter stationGridAdapter = (StationGridAdapter) recentlyPlayedRV.getAdapter();
                                            StationModel stationModel = stationGridAdapter.getItem(position);

                                            MetadataAPI.getInstance().getStation(stationModel.getStationId(), new Callback<StationModel>() {
                                                @Override
                                                public void onResponse(final Call<StationModel> call, final Response<StationModel> response) {
                                                    getController().hideProgressDialog();
                                                    try {
                                                        if (response.code() == 404) {
                                                            if (isAdded()) {
                                                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                            refresh();
                                                        } else if (response.body() != null) {
                                                            getController().stationInformationClicked(response.body(), false);
                                                        } else if (isAdded()) {
                                                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                    } catch (Exception e) {
                                                        Crashlytics.logException(e);
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(final Call<StationModel> call, final Throwable t) {
                                                    getController().hideProgressDialog();

                                                    // A failure whose message contains invalid_grant
                                                    // goes to the activity's authorizeLogin and skips
                                                    // the toast; every other failure shows the station
                                                    // error when the fragment is attached.
                                                    if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                                                        activity.authorizeLogin(t);
                                                        return;
                                                    }

                                                    if (isAdded()) {
                                                        try {
                                                            Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                                        } catch (Exception e) {
                                                            Crashlytics.logException(e);
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });


                                        }
                                    });
                                    // The empty state is hidden before the new adapter is
                                    // attached, so a list that loads fine never shows both.
                                    emptyGallery.setVisibility(View.GONE);
                                    recyclerRecentlyPlayed.setAdapter(recentlyPlayedAdapter);
                                    // Asks the list to redraw after the adapter swap.
                                    recyclerRecentlyPlayed.invalidate();
                                }
                            }

                            @Override
                            public void onFailure(final Call<List<StationModel>> call, final Throwable t) {
                                // Failures split three ways: an invalid_grant message goes to
                                // authorizeLogin and leaves the current list in place; any other
                                // throwable clears the list, toasts and shows the empty state; a
                                // null throwable clears the list and shows the empty state with no
                                // toast.
                                if (t != null) {
                                    if (t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                                        activity.authorizeLogin(t);
                                    } else {
                                        recyclerRecentlyPlayed.setAdapter(null);
                                        recyclerRecentlyPlayed.invalidate();
                                        try {
                                            // Fragment.getString throws IllegalStateException when
                                            // the fragment is not attached; that is caught and
                                            // logged so the empty state below is still shown.
                                            Toast.makeText(activity, getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                        }
                                        emptyGallery.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Same clearing as the branch above, without a toast, since
                                    // there is no throwable to report.
                                    recyclerRecentlyPlayed.setAdapter(null);
                                    recyclerRecentlyPlayed.invalidate();
                                    emptyGallery.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
    }

    /**
     * Left empty because each load replaces its list's adapter rather than notifying an existing
     * one.
     */
    @Override
    protected void notifyDataSetChanged() {
        //do nothing
    }

    /**
     * Get the resource id of the title for this fragment.
     */
    @Override
    public int getTitleResource() {
        // Resource id of the title shown for this fragment.
        return R.string.label_stations;
    }

    /**
     * Colours the background, the empty-state texts and the three section headings from the
     * TunedTheme instance; it needs the main view inflated, so it runs at the end of layout().
     */
    @Override
    protected void applyTheme() {

        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());
        ((TextView)getMainView().findViewById(R.id.emptyTitle)).setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView)getMainView().findViewById(R.id.emptySubtitle)).setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView)getMainView().findViewById(R.id.emptyImage)).setTextColor(TunedTheme.getInstance(activity).getColourMainText());

        // The three section headings share one text colour, so they are gathered and coloured in
        // one loop.
        List<TextView> list = new ArrayList<>();
        list.add((TextView) getMainView().findViewById(R.id.sectionBrowse));
        list.add((TextView) getMainView().findViewById(R.id.sectionRecent));
        list.add((TextView) getMainView().findViewById(R.id.sectionExclusive));


        for (TextView textview : list) {
            textview.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        }
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        // Marks this fragment as the landing screen for the rest of the radio UI.
        return RadioUIContext.LANDING;
    }

    @Override
    public void setActivityTitle() {
        // Hands title setup to the controller with the first four arguments null and the last
        // true.
        getController().setActivityTitle(null, null, null, null, true);
    }
}
