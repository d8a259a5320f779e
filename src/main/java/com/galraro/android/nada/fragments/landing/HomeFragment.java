/*
 * Shows the landing home page as a two-column grid of tiles loaded from the metadata service, with
 * a search field above it and pull-to-refresh. onCreateView inflates the layout, wires the swipe
 * listener and calls layout(), which binds the views, sets up the grid, starts the first load and
 * applies the theme. loadAdapter sends the user id, device id, time-zone offset, gender and age to
 * request the "HomeDynamic" page items. It then appends a trailing "morelink" tile and installs a
 * new HomePageAdapter whose click handler acts on each tile's object type. refresh() reloads only
 * after an hour, and the swipe spinner is cleared when a refresh-driven load finishes or fails.
 */
package com.galraro.android.nada.fragments.landing;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.PageItemModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.adapters.HomePageAdapter;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.TunedRouter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity field and the main view and controller accessors used throughout come from
 * TunedFragment.
 */
public class HomeFragment extends TunedFragment {

    private static final String TAG = "HomeFragment";

    // Views and controls
    private SwipeRefreshLayout homeRefresh;
    private RecyclerView recyclerView;
    private AutoCompleteTextView searchField;

    //Data
    private long lastRefreshed = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is inflated, and every view field stays null.
        if (container == null) {
            return null;
        }
        // The host must be a RadioHomeActivity, or this cast throws; later code calls its
        // searchClicked and initialiseLanding.
        activity = (RadioHomeActivity) getActivity();

        setMainView(inflater.inflate(R.layout.fragment_home, container, false));
        homeRefresh = (SwipeRefreshLayout) getMainView().findViewById(R.id.homeRefresh);
        // A swipe reloads with isRefresh true, so the load's callbacks turn the spinner off when
        // they complete.
        homeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAdapter(true);
            }
        });
        homeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // layout() must follow setMainView, because it finds every child view through the main
        // view.
        layout();

        // The splash-pass event is sent only while the preference flag is unset, and the flag is
        // set right after, so later creations skip it.
        if(!PreferenceUtils.isPassSplashPageEventComplete(activity)){
            getController().updateAppsFlyer("Pass_Splash_Page", 0);
            PreferenceUtils.setPassSplashPageStatus(activity);
        }

        // Seeds the timestamp so that refresh() sees a positive value and can measure an hour from
        // creation.
        lastRefreshed = System.currentTimeMillis();

        return getMainView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Nada.setScreenName("home");
        Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void refresh() {
        // 3600000 ms is one hour. lastRefreshed is reset on every call below, so the hour counts
        // from the last call to refresh(), not from the last reload. For example, calls 50 and 100
        // minutes after creation both skip the reload, because the second comes only 50 minutes
        // after the first.
        if (lastRefreshed > 0 && System.currentTimeMillis() - lastRefreshed >= 3600000) {
            // The spinner is switched on through post(), which queues the change on the view
            // instead of applying it at once.
            homeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    homeRefresh.setRefreshing(true);
                }
            });
            loadAdapter(true);
        }
        lastRefreshed = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void notifyDataSetChanged() {
    }

    @Override
    public int getTitleResource() {
        return R.string.label_home;
    }

    /**
     * Reads its colours from the TunedTheme instance, and dereferences searchField, so it works
     * only after layout() has bound that field.
     */
    @Override
    protected void applyTheme() {
        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());

        searchField.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
        searchField.setHintTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
        // SRC_ATOP tints only the drawable's visible pixels, so the search box keeps its shape and
        // takes the theme colour.
        searchField.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourSearchboxBackground(), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.LANDING;
    }

    @Override
    public void setActivityTitle() {
        // No title for fragment
        getController().setActivityTitle(null, null, null, null, true);
    }

    private void layout() {
        searchField = (AutoCompleteTextView) getMainView().findViewById(R.id.searchField);
        // Returning false leaves normal touch handling in place, while performClick runs the click
        // listener and opens search through the activity.
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchField.performClick();
                return false;
            }
        });
        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.searchClicked();
            }
        });
        // When the allow_create_station resource is false, the search field is removed from the
        // layout entirely.
        if(!getResources().getBoolean(R.bool.allow_create_station)) {
            searchField.setVisibility(View.GONE);
        }
        recyclerView = (RecyclerView) getMainView().findViewById(R.id.recycler_view);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2, LinearLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                HomePageAdapter adapter = (HomePageAdapter) recyclerView.getAdapter();
                PageItemModel item = adapter.getItem(position);
                // Tiles of size 1 or 2 span both columns; every other size takes one column. The
                // appended "morelink" tile has size 3, so it fills half a row.
                return item.getSize() == 1 || item.getSize() == 2 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The first load passes false, so its callbacks leave the swipe spinner alone.
        loadAdapter(false);
        applyTheme();
    }

    /**
     * Builds the request parameters from the current user, device and time zone, then fetches the
     * tiles asynchronously and installs the adapter in the response callback.
     */
    private void loadAdapter(final boolean isRefresh) {
        Log.d(TAG, "loadAdapter start");

        int age = 0;

        // Age stays 0 when there is no user or the birth year is not positive. Otherwise it is the
        // calendar year minus the birth year, ignoring whether the birthday has passed yet.
        if (GlobalCache.getCurrentUser() != null && GlobalCache.getCurrentUser().getBirthYear() > 0) {
            Calendar now = Calendar.getInstance();
            age = now.get(Calendar.YEAR) - GlobalCache.getCurrentUser().getBirthYear();
        }

        TimeZone tz = new GregorianCalendar().getTimeZone();
        int value = tz.getRawOffset();
        // The raw offset ignores daylight saving and is truncated to whole hours before widening
        // to double. For example, 19800000 ms (+5:30) becomes 5.0, and -12600000 ms (-3:30)
        // becomes -3.0.
        double hours = TimeUnit.HOURS.convert(value, TimeUnit.MILLISECONDS);

        // With no current user, the user id is sent as 0 and the gender as null; the device id is
        // still sent.
        MetadataAPI.getInstance().getPageItems("HomeDynamic", GlobalCache.getCurrentUser() != null ? GlobalCache.getCurrentUser().getUserId() : 0, UserProfileModel.getCurrentDeviceId(activity), hours, GlobalCache.getCurrentUser() != null ? GlobalCache.getCurrentUser().getGender() : null, age, new Callback<List<PageItemModel>>() {
            @Override
            public void onResponse(Call<List<PageItemModel>> call, Response<List<PageItemModel>> response) {
                try {
                    Log.d(TAG, "getPageItems onResponse");
                    // A null body, which Retrofit gives for an unsuccessful status, shows the
                    // error toast and leaves the previous adapter in place.
                    if (response.body() != null) {
                        final List<PageItemModel> homePageList = response.body();
                        PageItemModel moreItem = new PageItemModel();
                        moreItem.setObjectType("morelink");
                        moreItem.setSize(3);
                        // The returned list is extended in place, so the "more" tile is always the
                        // last position.
                        homePageList.add(moreItem);
                        final HomePageAdapter adapter = new HomePageAdapter(activity, homePageList, new RecyclerViewClickListener() {
                            @Override
                            public void onRecyclerViewItemClick(View v, int position) {
                                // Every branch below hides this dialog; for stations that happens
                                // only once the station request answers.
                                getController().showProgressDialog(true);

                                final HomePageAdapter homePageAdapter = (HomePageAdapter) recyclerView.getAdapter();
                                final PageItemModel item = homePageAdapter.getItem(position);

                                // The tap event's label is the tile title resolved for the system
                                // language.
                                Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("home").setAction("tap").setLabel(LanguageValueModel.getValueForSystemLanguage(item.getTitle(), getActivity())).build());

                                // Object types are matched regardless of case, by lowercasing
                                // before comparing.
                                if (item.getObjectType().toLowerCase().equals("station")) {
                                    MetadataAPI.getInstance().getStation(item.getObjectId(), new Callback<StationModel>() {
                                        @Override
                                        public void onResponse(Call<StationModel> call, Response<StationModel> response) {
                                            getController().hideProgressDialog();

                                            // A 404 shows the error toast and then calls
                                            // refresh(), which reloads the page only if an hour
                                            // has passed since its previous call.
                                            if (response.code() == 404) {
                                                // isAdded guards the toast because getActivity()
                                                // returns null once the fragment is detached.
                                                if (isAdded()) {
                                                    Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                                }
                                                refresh();
                                            } else {
                                                // Any other status with a body opens the station
                                                // information; a bodyless response only shows the
                                                // error.
                                                if (response.body() != null) {
                                                    getController().stationInformationClicked(response.body(), false);
                                                } else {
                                                    if (isAdded()) {
                                                        Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<StationModel> call, Throwable t) {
                                            getController().hideProgressDialog();
                                            if (isAdded()) {
                                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else if (item.getObjectType().toLowerCase().equals("internallink")) {
                                    getController().hideProgressDialog();
                                    // A true result from routeURL means the router handled the
                                    // link; otherwise the URL goes to navigateToURL.
                                    if (!TunedRouter.routeURL(item.getTileUrl())) {
                                        getController().navigateToURL(item.getTileUrl());
                                    }
                                } else if (item.getObjectType().toLowerCase().equals("externallink")) {
                                    getController().hideProgressDialog();
                                    // Same as internal links, except that URLs the router does not
                                    // handle go to navigateToURLExternal.
                                    if (!TunedRouter.routeURL(item.getTileUrl())) {
                                        getController().navigateToURLExternal(item.getTileUrl());
                                    }
                                } else if (item.getObjectType().toLowerCase().equals("morelink")) {
                                    getController().hideProgressDialog();
                                    Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("home").setAction("tap").setLabel("").build());
                                    // The "more" tile sends a tap event with an empty label, then
                                    // asks the activity to initialise landing with null and 1.
                                    activity.initialiseLanding(null, 1);
                                } else {
                                    // Unrecognised object types only dismiss the dialog.
                                    getController().hideProgressDialog();
                                }
                            }
                        });

                        // Each successful load installs a fresh adapter rather than updating the
                        // existing one.
                        recyclerView.setAdapter(adapter);
                    } else {
                        if (isAdded()) {
                            Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.home_page_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions while building the adapter are logged and swallowed, so the
                    // spinner reset below still runs.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                // Only refresh-driven loads turned the spinner on, so only they turn it off.
                if (isRefresh) {
                    homeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<List<PageItemModel>> call, Throwable t) {
                try {
                    if (isRefresh)
                        homeRefresh.setRefreshing(false);
                    if (isAdded()) {
                        Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.home_page_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Returns null until layout() has bound the field.
     */
    public View getSearchField() {
        return searchField;
    }
}
