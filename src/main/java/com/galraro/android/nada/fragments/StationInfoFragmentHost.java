/*
 * Builds the detail screen for one station: it reads a parcelled StationModel from the fragment
 * arguments, trims a trailing CRLF from each description value, wires the cover art, share button
 * and toolbar fade, then builds a three-page pager (overview, likes, dislikes) whose pages all get
 * one argument bundle. onCreateView runs preInitialise before initialise because the art setup and
 * the child bundles both read stationModel. Pages after the first need an access token; without
 * one the pager asks the activity to log in and returns to page 0. refreshStationStatus passes an
 * updated model to the likes and dislikes pages only when its station id matches.
 */
package com.galraro.android.nada.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.adapters.CustomPagerAdapter;
import com.galraro.android.nada.fragments.pager.CustomViewPager;
import com.galraro.android.nada.fragments.pager.FragmentVector;
import com.galraro.android.nada.fragments.stationinfo.StationDislikesFragment;
import com.galraro.android.nada.fragments.stationinfo.StationLikesFragment;
import com.galraro.android.nada.fragments.stationinfo.StationOverviewFragment;
import com.galraro.android.nada.widget.SlidingTabLayout;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.TunedUtils;
import com.galraro.android.util.Utils;

import java.util.List;
import java.util.Vector;

public class StationInfoFragmentHost extends TunedFragment {

    protected CustomPagerAdapter pagerAdapter;
    protected CustomViewPager viewPager;
    protected SlidingTabLayout mSlidingTabLayout;
    /**
     * Page index to open; setActiveFragment records it even before the pager exists, and
     * setupViewPager reselects it once the pager is built.
     */
    protected int currentIndex = 0;
    protected ViewGroup campaignLayout;
    /**
     * Stays null until preInitialise finds a "StationModel" argument; the title, art, resume
     * tracking and refresh code all check for null.
     */
    private StationModel stationModel = null;
    private ImageView stationImage;
    private StationOverviewFragment overviewFragment;
    private StationLikesFragment likesFragment;
    private StationDislikesFragment dislikesFragment;

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.STATION_INFO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }
        activity = (RadioHomeActivity) getActivity();


        // The fullscreen ad request happens on every view creation, before the layout is inflated.
        getController().showFullscreenAd();

        setMainView(inflater.inflate(getLayout(), container, false));
        // Cleared so getCampaignLayout looks the view up again in the newly inflated layout
        // instead of returning one from an earlier view.
        campaignLayout = null;
        // Resets the remembered index to 0, so the pager built in initialise opens on the overview
        // page.
        setActiveFragment(0);
        preInitialise();
        setRetainInstance(false);
        adjustCampaignLayout();

        // Must follow preInitialise, since the bundle handed to the child pages is built from
        // stationModel.
        initialise();
        setActivityTitle();
        return getMainView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActivityTitle();
        try {
            if (stationModel != null) {
                // The screen name uses the station name in the system language; any exception here
                // is logged to Crashlytics and swallowed so resuming continues.
                Nada.setScreenName("station : " + LanguageValueModel.getValueForSystemLanguage(stationModel.getName(), getActivity()));
                Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Perform any required tasks prior to the main fragment initialisation steps
     */
    protected void preInitialise() {

        if (getArguments() != null) {
            // This key must match the one initialise uses when it builds the child bundles.
            stationModel = getArguments().getParcelable("StationModel");

            if (stationModel != null) {

                //handle a very specific edge case for descriptions ending with a newline
                List<LanguageValueModel> description = stationModel.getDescription();
                if (description != null) {
                    for (LanguageValueModel languageValueModel : description) {
                        String desc = languageValueModel.getValue();
                        if (desc != null) {
                            // Removes exactly one trailing CRLF: "abc\r\n\r\n" becomes "abc\r\n",
                            // and a lone trailing "\n" is kept. The value is set back on the model
                            // object itself.
                            if (desc.endsWith("\r\n")) {
                                languageValueModel.setValue(desc.substring(0, desc.length() - 2));
                            }
                        }
                    }
                }
            }
        }
        // Called even when there are no arguments; it does nothing then because stationModel is
        // null.
        initialiseFragmentArt();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public int getTitleResource() {
        // Zero means no title resource; the toolbar title comes from setActivityTitle instead.
        return 0;
    }

    @Override
    public ViewGroup getCampaignLayout() {
        // Looked up once and cached; it stays null while there is no main view, so callers must
        // check the result.
        if (campaignLayout == null) {
            if (getMainView() != null) {
                campaignLayout = (ViewGroup) getMainView().findViewById(R.id.campaignLayout);
            }
        }
        return campaignLayout;
    }

    @Override
    protected void notifyDataSetChanged() {


    }

    protected int getLayout() {
        return R.layout.fragment_host_station;
    }

    protected void setupViewPager(FragmentVector fragments) {
        Vector<Fragment> pluginFragments = new Vector<Fragment>();
        Vector<String> pluginTitles = new Vector<String>();

        // Splits the pairs into two parallel vectors in the same order, so title i labels page i
        // in the adapter.
        for (Pair<Fragment, String> pair : fragments) {
            Fragment f;
            String t;

            f = pair.first;
            t = pair.second;

            pluginFragments.add(f);
            pluginTitles.add(t);
        }

        pagerAdapter = new CustomPagerAdapter(getChildFragmentManager(), pluginFragments, pluginTitles);
        viewPager = (CustomViewPager) getMainView().findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                              @Override
                                              public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                              }

                                              @Override
                                              public void onPageScrollStateChanged(int state) {
                                              }

                                              @Override
                                              public void onPageSelected(int position) {

                                                  // Position 0 is the overview page, which opens
                                                  // without a login.
                                                  if (position != 0) {
                                                      if (OAuthUtil.getAccessTokenModel() == null) {
                                                          activity.authorizeLogin(new Throwable("invalid_grant"));
                                                          // Jumping back fires onPageSelected(0), which passes
                                                          // the guard, so this does not loop.
                                                          viewPager.setCurrentItem(0);
                                                      }
                                                  }
                                              }
                                          }

        );


        mSlidingTabLayout = (SlidingTabLayout) getMainView().findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(viewPager);

        // Always called with false, false here, so the no-art branch applies: 0dp top padding on
        // API 19 and up, 10dp below, and the main background colour.
        adjustCampaign(false, false);

        // Reapplies the index recorded earlier, which is 0 after onCreateView.
        setActiveFragment(this.getCurrentIndex());
    }


    /**
     * With no pager yet, only the index is stored; setupViewPager applies it later.
     */
    public void setActiveFragment(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, true);
        }

        setCurrentIndex(index);
    }


    private void adjustCampaign(boolean hasFragmentArt, boolean hasStationDescription) {
        int top;

        if (hasFragmentArt) {
            // For example, with art and a description the padding is 100dp on API 19 and up and
            // 70dp below; with art and no description it is 25dp on either.
            if (Build.VERSION.SDK_INT >= 19) {
                top = (int) Utils.dpiToPixels(activity, hasStationDescription ? 100 : 25);
            } else {
                top = (int) Utils.dpiToPixels(activity, hasStationDescription ? 70 : 25);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                top = (int) Utils.dpiToPixels(activity, hasStationDescription ? 40 : 0);
            } else {
                top = (int) Utils.dpiToPixels(activity, hasStationDescription ? 40 : 10);
            }
        }

        if (getCampaignLayout() != null) {
            // Uses the navigation colour when art is present and the main colour otherwise.
            getCampaignLayout().setBackgroundColor(hasFragmentArt ? TunedTheme.getInstance(activity).getColourNavigationBackground() : TunedTheme.getInstance(activity).getColourMainBackground());
            getCampaignLayout().setPadding(0, top, 0, 0);
        }
    }

    public void refreshStationStatus(StationModel stationModel) {

        // Updates are ignored when either model is missing or the station ids differ, so a refresh
        // for another station cannot replace this one.
        if (stationModel == null || this.stationModel == null) {
            return;
        }
        if (stationModel.getStationId().equals(this.stationModel.getStationId())) {
            this.stationModel = stationModel;
        } else {
            return;
        }

        // Only the likes and dislikes pages receive the new model; the overview page is not
        // refreshed here.
        likesFragment.refreshStationStatus(stationModel);
        dislikesFragment.refreshStationStatus(stationModel);
    }

    @Override
    protected void applyTheme() {

        if (getCampaignLayout() != null) {
            // initialise runs this after setupViewPager, so the main background colour replaces
            // whatever adjustCampaign set.
            getCampaignLayout().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());

        }

    }

    protected void initialise() {

        // One bundle holding the current model is shared by all three child pages.
        Bundle bundle = new Bundle();
        bundle.putParcelable("StationModel", stationModel);

        FragmentVector fragments = new FragmentVector();

        overviewFragment = (StationOverviewFragment) Fragment.instantiate(activity, StationOverviewFragment.class.getName());
        likesFragment = (StationLikesFragment) Fragment.instantiate(activity, StationLikesFragment.class.getName());
        dislikesFragment = (StationDislikesFragment) Fragment.instantiate(activity, StationDislikesFragment.class.getName());

        overviewFragment.setArguments(bundle);
        likesFragment.setArguments(bundle);
        dislikesFragment.setArguments(bundle);

        // The order of these adds sets the tab order: overview 0, likes 1, dislikes 2, which
        // matches the position checks in onPageSelected.
        fragments.add(Pair.create((Fragment) overviewFragment, activity.getString(R.string.label_fragment_station_overview)));
        fragments.add(Pair.create((Fragment) likesFragment, activity.getString(R.string.label_fragment_station_likes)));
        fragments.add(Pair.create((Fragment) dislikesFragment, activity.getString(R.string.label_fragment_station_dislikes)));

        setupViewPager(fragments);

        applyTheme();
    }

    private void initialiseFragmentArt() {

        if (stationModel != null) {
            final String stationImageArt = LanguageValueModel.getValueForSystemLanguage(stationModel.getCoverImage(), activity);

            stationImage = (ImageView) getMainView().findViewById(R.id.stationImage);
            ImageView stationImageBackground = (ImageView) getMainView().findViewById(R.id.stationArt);
            TextView share = (TextView) getMainView().findViewById(R.id.share);
            FrameLayout fragmentArtLayout = (FrameLayout) getMainView().findViewById(R.id.fragmentArt);

            // The share button's glyph comes from this icon font, which is loaded from assets on
            // every call.
            Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
            share.setTypeface(customFont);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getController().shareClicked(stationModel);
                }
            });
            TunedUtils.setImageViewAsync(stationImage, stationImageArt, R.drawable.stub, null);
            // The same image is loaded for the background with a filter path suffix that asks for
            // a blurred JPEG at quality 70.
            TunedUtils.setImageViewAsync(stationImageBackground, stationImageArt, R.drawable.stub, null, false, null, "/filters:format(jpeg):quality(70):blur(100,50)");

            AppBarLayout  appbarLayout=(AppBarLayout)getMainView().findViewById(R.id.appbar);
            final Toolbar   toolbar =(Toolbar) getMainView().findViewById(R.id.toolbar);

            appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                    int toolBarHeight =  toolbar.getMeasuredHeight();
                    int appBarHeight = appBarLayout.getMeasuredHeight();


                    // The offset runs from 0 when fully expanded to -(appBar - toolbar) when
                    // collapsed. With appBar 300 and toolbar 100, offset 0 gives 255, offset -100
                    // gives 127.5, which rounds to 128, and offset -200 gives 0, so the image
                    // fades out as the bar collapses.
                    Float alpha = (((float)appBarHeight - toolBarHeight+verticalOffset) / ((float)appBarHeight - toolBarHeight))* 255;
                    stationImage.setImageAlpha(Math.round(alpha));
                    stationImage.invalidate();

                }
            });
        }
    }

    /**
     * Passes the play state to the overview page only; nothing happens before initialise has
     * created it.
     */
    public void setPlaying(boolean playing) {
        if (overviewFragment != null) {
            overviewFragment.setPlaying(playing);
        }
    }

    @Override
    public void setActivityTitle() {
        if (stationModel != null) {
            String title = LanguageValueModel.getValueForSystemLanguage(stationModel.getName(),activity);
            // A station of type "Preset" gets the all-radio subtitle; every other type gets the
            // my-radio subtitle.
            String subTitle = stationModel.getType().equals("Preset") ? getString(R.string.label_all_radio) : getString(R.string.label_my_radio);
            getController().setActivityTitle(getString(R.string.ic_back_arrow), title, subTitle, null, true);
        } else {
            // Without a model the toolbar shows only the back arrow, with no title or subtitle.
            getController().setActivityTitle(getString(R.string.ic_back_arrow), null, null, null, true);
        }
    }
}
