/*
 * Builds a landing screen with two trending sections: a wrapped row layout of tappable artist
 * names and a grid of trending stations. Both are loaded from MetadataAPI when the view is laid
 * out. The artists are loaded again on a pull-to-refresh gesture, or from refresh() once an hour
 * has passed since the last view. A tap on a station fetches its full record before the controller
 * shows it. A tap on an artist asks the controller to create a station from that artist. Network
 * callbacks write into views held in fields, so those fields must be set by onCreateView and
 * layout() before any response arrives.
 */
package com.galraro.android.nada.fragments.landing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.adapters.StationGridAdapter;
import com.galraro.android.nada.widget.CustomSwipeToRefresh;
import com.galraro.android.nada.widget.GridAutoFitLayoutManager;
import com.galraro.android.nada.widget.SpacingItemDecoration;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.widget.CustomTypeFaceSpan;
import com.galraro.android.widget.TagGrid;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateFragment extends  TunedFragment {

    /**
     * Set only when the trending stations response has a body; until then the grid has no adapter.
     */
    private StationGridAdapter trendingAdapter;
    /**
     * Only themed in applyTheme(); the artist names themselves are placed in the trendingList
     * layout, not in this grid.
     */
    private TagGrid trendingArtists;
    private RecyclerView trendingRecyclerView;
    /**
     * Wraps the whole trending artists section so it can be hidden when there is nothing to show
     * or the request fails.
     */
    private LinearLayout linSectionTrend;
    //PIC Refresh cache
    private CustomSwipeToRefresh createRefresh;
    /**
     * Time in milliseconds of the last creation or refresh() call; 0 means the view has not been
     * created yet, which refresh() relies on.
     */
    private long lastRefreshed = 0;

    public CreateFragment() {
        super();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is stored before layout() because applyTheme() and the network callbacks
        // read it for theme colours, assets and toasts.
        activity = (RadioHomeActivity)getActivity();
        setMainView(inflater.inflate(R.layout.fragment_create, null));
        // layout() runs before createRefresh is looked up, which works only because its first
        // loadTrendingArtists call passes false and so never touches the spinner.
        layout();

        createRefresh = (CustomSwipeToRefresh) getMainView().findViewById(R.id.createRefresh);
        createRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true makes the callback stop the refresh spinner once the request ends,
                // whether it succeeds or fails.
                loadTrendingArtists(true);
            }
        });
        createRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Stamps creation time so the first refresh() call measures the hour from here rather than
        // from zero.
        lastRefreshed = System.currentTimeMillis();

        return getMainView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh() {
        // For example, if the last stamp was 10:00:00 and refresh() runs at 10:59:59, the
        // difference is 3599000 ms and nothing reloads; at 11:00:00 it reaches 3600000 (one hour)
        // and the artists reload.
        if(lastRefreshed > 0) {//refresh only if not first time being viewed
            long difference = System.currentTimeMillis() - lastRefreshed;
            if (difference >= 3600000L) {
                // The spinner is started through post() so it is shown after the layout pass, and
                // the true flag below lets the callback turn it off.
                createRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        createRefresh.setRefreshing(true);
                    }
                });
                loadTrendingArtists(true);
            }
        }
        // The stamp moves on every call, even without a reload, so the hour is counted from the
        // most recent view and not from the last reload.
        lastRefreshed = System.currentTimeMillis();
    }

    /**
     * Left empty: the lists are rebuilt by fresh requests, not by this hook.
     */
    @Override
    protected void notifyDataSetChanged() {
    }

    protected void layout() {
        trendingArtists = (TagGrid) getMainView().findViewById(R.id.trendingArtistGrid);
        linSectionTrend = (LinearLayout) getMainView().findViewById(R.id.linSectionTrend);
        loadTrendingArtists(false);

        trendingRecyclerView = (RecyclerView)getMainView().findViewById(R.id.recycler_view_trending);
        // Each grid cell is sized as the station image plus the base padding; the auto-fit manager
        // uses this width to choose how many columns fit.
        int desiredWidth = getResources().getDimensionPixelSize(R.dimen.station_grid_image) + getResources().getDimensionPixelSize(R.dimen.base_padding);
        RecyclerView.LayoutManager mLayoutManager = new GridAutoFitLayoutManager(getActivity(), desiredWidth, GridLayoutManager.VERTICAL, false);
        // Nested scrolling is off so the grid scrolls with its parent layout instead of on its
        // own.
        trendingRecyclerView.setNestedScrollingEnabled(false);
        trendingRecyclerView.setLayoutManager(mLayoutManager);
        trendingRecyclerView.addItemDecoration(new SpacingItemDecoration());
        loadTrendingAdapter();
        applyTheme();
    }


    /**
     * Asks MetadataAPI for trending artists and either shows up to ten of them or hides the
     * section; isRefresh is true only for user or timed refreshes, so only those stop the spinner.
     */
    private void loadTrendingArtists(final boolean isRefresh) {
        MetadataAPI.getInstance().getTrendingArtists(new Callback<List<ArtistModel>>() {
            @Override
            public void onResponse(Call<List<ArtistModel>> call, Response<List<ArtistModel>> response) {
                try{
                    if (response.body() != null) {
                        List<ArtistModel> artistModels = response.body();
                        if (artistModels != null && artistModels.size() != 0) {
                            linSectionTrend.setVisibility(View.VISIBLE);
                            // Only the first ten artists are shown; for example, a list of 14 is
                            // cut to indices 0 to 9 by subList.
                            if (artistModels.size() > 10) {
                                artistModels = artistModels.subList(0, 10);
                            }
                            populateTrendingArtists(artistModels);
                        } else {
                            linSectionTrend.setVisibility(View.GONE);
                        }
                    } else {
                        // Without this check getActivity() could be null once the fragment is
                        // detached and the toast would throw.
                        if (isAdded()) { //check if fragment is attached to an activity
                            linSectionTrend.setVisibility(View.GONE);
                            Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.error_loading_artists), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch(Exception ex) {
                    // Any failure while updating views is sent to Crashlytics and swallowed, so
                    // the spinner is still stopped below.
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
                if(isRefresh)
                    createRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<ArtistModel>> call, Throwable t) {
                try {
                    // The section is hidden before the attach check, and a failure here is only
                    // printed, so the spinner line below still runs.
                    linSectionTrend.setVisibility(View.GONE);
                    if (isAdded()) {
                        Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.error_loading_artists), Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                if(isRefresh)
                    createRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Loads the trending stations into the grid; a tap fetches the full station by id and passes
     * it to the controller.
     */
    private void loadTrendingAdapter() {
        // Kept in a final local so the click listener can read the adapter from the grid at tap
        // time.
        final RecyclerView trendingRV = trendingRecyclerView;
        MetadataAPI.getInstance().getTrendingPresets(new Callback<List<StationModel>>() {
            @Override
            public void onResponse(Call<List<StationModel>> call, Response<List<StationModel>> response) {
                if (response.body() != null) {
                    trendingAdapter = new StationGridAdapter(activity, response.body(), TunedTheme.getInstance(activity).getColourMainText(), new RecyclerViewClickListener() {
                        @Override
                        public void onRecyclerViewItemClick(View v, int position) {
                            try {
                                // The progress dialog is shown before the lookup and hidden in
                                // both callbacks, so every path that reaches the request clears
                                // it.
                                getController().showProgressDialog(true);
                                StationGridAdapter adapter = (StationGridAdapter) trendingRV.getAdapter();
                                StationModel station = adapter.getItem(position);
                                MetadataAPI.getInstance().getStation(station.getStationId(), new Callback<StationModel>() {
                                    @Override
                                    public void onResponse(Call<StationModel> call, Response<StationModel> response) {
                                        try{
                                            getController().hideProgressDialog();
                                            if (response.body() != null) {
                                                // The second argument is passed as false for every
                                                // station opened from this grid.
                                                getController().stationInformationClicked(response.body(), false);
                                            } else {
                                                if (isAdded()) //check if fragment is attached to an activity
                                                    Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch(Exception ex) {
                                            Crashlytics.logException(ex);
                                            ex.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onFailure(Call<StationModel> call, Throwable t) {
                                        try{
                                            getController().hideProgressDialog();
                                            if (isAdded())//check if fragment is attached to an activity
                                                Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                        } catch(Exception ex) {
                                            Crashlytics.logException(ex);
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } catch(Exception ex) {
                                Crashlytics.logException(ex);
                                ex.printStackTrace();
                            }
                        }
                    });

                    trendingRecyclerView.setAdapter(trendingAdapter);
                }
            }

            @Override
            public void onFailure(Call<List<StationModel>> call, Throwable t) {
                //Do nothing for now
            }
        });

    }

    /**
     * Rebuilds the trendingList layout as rows of rounded text views, starting a new row each time
     * the running width reaches the usable screen width.
     */
    private void populateTrendingArtists(final List<ArtistModel> artistModels) {
        try{
            LinearLayout linTrending = (LinearLayout) getMainView().findViewById(R.id.trendingList);
            if (linTrending != null && artistModels != null && artistModels.size() > 0) {
                linTrending.removeAllViews();
                int screenWidth;
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point dim = new Point();
                display.getSize(dim);
                // The usable width is the display width minus two outer paddings and three half
                // paddings; with a 1080 px display, 32 px padding and 16 px half padding it is
                // 1080 - 64 - 48 = 968.
                screenWidth = dim.x - (int)(getResources().getDimension(R.dimen.padding_size)*2); //screen width minus both paddings
                screenWidth -= (int)(getResources().getDimension(R.dimen.padding_size_half)*3); //minus each artist horizontal padding
                int currentDim = 0;
                LinearLayout linArtists = new LinearLayout(getActivity());
                linArtists.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                linArtists.setOrientation(LinearLayout.HORIZONTAL);
                // Held in a local so the click listener can pass the fragment itself to the
                // controller.
                CreateFragment fragment = this;
                for (int i=0; i< artistModels.size(); i++) {
                    final ArtistModel artist = artistModels.get(i);
                    TextView textView = new TextView(getMainView().getContext());
                    textView.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_gray_border));
                    textView.setTextSize(15);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each listener captures its own final artist, so a tap creates a
                            // station for the artist of that text view.
                            getController().createStation(artist, getActivity().getApplicationContext(), fragment, false);
                        }
                    });
                    LinearLayout.LayoutParams layoutParamsArtist = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsArtist.setMargins(0,
                            getResources().getDimensionPixelOffset(R.dimen.artist_text_view_vertical_padding)*2,
                            getResources().getDimensionPixelOffset(R.dimen.artist_text_view_horizontal_padding),
                            0);
                    textView.setLayoutParams(layoutParamsArtist);
                    // The first character is drawn with the icon font in the brand colour, then a
                    // space, then the name in light sans-serif in the main text colour; the spans
                    // start at index 2 to skip that space.
                    SpannableStringBuilder formattedString = new SpannableStringBuilder("r " + artist.getName());
                    CustomTypeFaceSpan iconFontSpan = new CustomTypeFaceSpan(Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf"));
                    ForegroundColorSpan iconColourSpan = new ForegroundColorSpan(TunedTheme.getInstance(activity).getColourBrandPrimary());
                    CustomTypeFaceSpan sansLightSpan = new CustomTypeFaceSpan(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    ForegroundColorSpan foregroundColorSansLightSpan = new ForegroundColorSpan(TunedTheme.getInstance(activity).getColourMainText());
                    formattedString.setSpan(iconFontSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    formattedString.setSpan(iconColourSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    formattedString.setSpan(sansLightSpan, 2, formattedString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    formattedString.setSpan(foregroundColorSansLightSpan, 2, formattedString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    textView.setText(formattedString);
                    // measure(0, 0) gives the view its natural unconstrained width, needed before
                    // it is added so the row width can be summed.
                    textView.measure(0, 0);
                    // Each view adds its width plus the horizontal padding; with the 968 limit and
                    // padding 20, widths 300, 400 and 300 give totals 320, 740 and 1060, so the
                    // third view starts a new row.
                    currentDim += textView.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.artist_text_view_horizontal_padding);
                    // If the very first view already reaches the limit, the still-empty first row
                    // is added before the new row that takes this view.
                    if (currentDim >= screenWidth) {
                        linTrending.addView(linArtists);
                        linArtists = new LinearLayout(getActivity());
                        linArtists.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        linArtists.setOrientation(LinearLayout.HORIZONTAL);
                        linArtists.addView(textView);
                        // The new row's running total restarts at this view's width alone, without
                        // the padding added in the sum above.
                        currentDim = textView.getMeasuredWidth();
                    } else {
                        linArtists.addView(textView);
                    }
                }
                // The last row is never closed inside the loop, so it is added here after the
                // final item.
                linTrending.addView(linArtists);
                linTrending.invalidate();
            }
        } catch(Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Creates a station seeded by the artist id: users with a username, Facebook or Twitter login,
     * or guests whose created-station count is at most 5, send the request; others see the
     * create-account dialog.
     */
    private void createStation(final ArtistModel artist) {
        getController().showProgressDialog(false);
        int seedID = artist.getArtistId();
        boolean isLoggedIn = false;
        List<Login> logins = GlobalCache.getCurrentUser().getLogins();
        if (logins != null) {
            for (Login login : logins) {
                // Any one matching login marks the user as logged in; the loop still continues
                // over the remaining logins.
                if (login.getType().equals(UserAccountType.ACCOUNT_USERNAME.getDescription()) ||
                    login.getType().equals(UserAccountType.ACCOUNT_FACEBOOK.getDescription()) ||
                    login.getType().equals(UserAccountType.ACCOUNT_TWITTER.getDescription())) {
                    isLoggedIn = true;
                    PreferenceUtils.setCreatedStationsCount(activity, 0); //do not increment for logged users, so keep at 0
                }
            }
        }
        // Only reads the guest count; it is never incremented in this method, and logged-in users
        // had it reset to 0 above.
        if (isLoggedIn || PreferenceUtils.getCreatedStationsCount(activity) <= 5) {
            //Hide the keyboard
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // The seed type is sent as the literal "Artist" together with the artist id.
            servicesAPI.postAddBySeed(activity, seedID, "Artist", new Callback<StationModel>() {
                @Override
                public void onResponse(Call<StationModel> call, Response<StationModel> response) {
                    try{
                        // A 404 is reported as a not-created station, apart from other failures
                        // that bring the generic station error.
                        if (response.code() == 404) {
                            // Each outcome sends a station/create analytics event labelled with
                            // the artist name, with value 1 for success and 0 for every other
                            // path.
                            Nada.tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("station")
                                    .setAction("create")
                                    .setLabel(artist.getName())
                                    .setValue(0)
                                    .build());
                            Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.station_not_created), Toast.LENGTH_SHORT).show();
                            getController().hideProgressDialog();
                        } else {
                            // The success branch does not hide the progress dialog here.
                            if (response.body() != null) {
                                //Successful so track it
                                Nada.tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("station")
                                        .setAction("create")
                                        .setLabel(artist.getName())
                                        .setValue(1)
                                        .build());
                            } else {
                                Nada.tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("station")
                                        .setAction("create")
                                        .setLabel(artist.getName())
                                        .setValue(0)
                                        .build());

                                Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
                                getController().hideProgressDialog();
                            }
                        }
                    } catch(Exception ex) {
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<StationModel> call, Throwable t) {
                    try{
                        getController().hideProgressDialog();
                        Nada.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("station")
                                .setAction("create")
                                .setLabel(artist.getName())
                                .setValue(0)
                                .build());
                        if (t != null) {
                            // An "invalid_grant" message hands the error to the activity's login
                            // authorization and returns without a toast.
                            if (t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                                activity.authorizeLogin(t);
                                return;
                            }
                            Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.station_error_creating), Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception ex) {
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } else {
            getController().hideProgressDialog();
            getController().showCreateAccDialog(this);
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.label_section_trending;
    }

    @SuppressLint("NewApi")
    @Override
    protected void applyTheme() {
        // TunedTheme supplies all colours, so one call restyles the background, the artist grid
        // and both section headers.
        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());
        trendingArtists.setColours(TunedTheme.getInstance(activity).getColourBrandPrimary(), TunedTheme.getInstance(activity).getColourMainText(), 0);
        List<TextView> lstSections = new ArrayList<>();
        // Both the recent and the trending section headers are tinted with the main text colour in
        // the loop below.
        lstSections.add((TextView) getMainView().findViewById(R.id.sectionRecent));
        lstSections.add((TextView) getMainView().findViewById(R.id.sectionTrend));
        for (TextView tvSection : lstSections) {
            tvSection.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        }

    }

    @Override
    public RadioUIContext getRadioUiContext() {
        // Marks this screen as part of the landing UI context.
        return RadioUIContext.LANDING;
    }

    @Override
    public void setActivityTitle() {
        // Passes four nulls and true to the controller, so this screen sets no title text of its
        // own.
        getController().setActivityTitle(null, null, null, null, true);
    }

}
