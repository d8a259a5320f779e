/*
 * Hosts a set of child fragments in a paged view with a row of styled text tabs above it, and pads
 * a campaign area to sit clear of those tabs. onCreateView inflates the subclass layout, records
 * any FRAGMENT_INDEX argument, then runs preInitialise, adjustCampaignLayout and initialise in
 * that order. setupViewPager builds the adapter, the tabs and the campaign padding together. A
 * page change from a swipe and a tab click each restyle the tabs through scrollTab. The two flags
 * pageScrolling and tabScrolling keep either path from re-entering the other while it runs.
 */
package com.galraro.android.nada.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.adapters.CustomPagerAdapter;
import com.galraro.android.nada.fragments.pager.CustomViewPager;
import com.galraro.android.nada.fragments.pager.FragmentVector;
import com.galraro.android.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class TunedHostFragment extends TunedFragment  {

	protected CustomPagerAdapter pagerAdapter;
    protected CustomViewPager viewPager;
    protected LinearLayout tabScroller;
    protected LinearLayout campaignLayout;
    /**
     * Page index to show; it is stored even before the pager exists, so setupViewPager can select
     * it later.
     */
    protected int currentIndex = 0;
    /**
     * True while onPageSelected restyles the tabs; any tab click in that window is ignored.
     */
    private boolean pageScrolling = false;
    /**
     * True while a tab click changes the page, so onPageSelected skips its own tab restyling and
     * does not repeat it.
     */
    private boolean tabScrolling = false;
    /**
     * One view per tab, in page order; it stays null until a host with at least two pages builds
     * its tabs.
     */
    protected List<View> tabs = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container nothing is inflated and the fragment shows no view.
        if (container == null) {
            return null;
        }

        activity = (RadioHomeActivity) getActivity();
        setMainView(inflater.inflate(getLayout(), container, false));
        // Cleared so that getCampaignLayout looks the layout up again in the newly inflated view.
        campaignLayout = null;
        if(getArguments() != null) {
            // If the pager is still null this only records the index, and setupViewPager selects
            // that page later.
            setActiveFragment(getArguments().getInt("FRAGMENT_INDEX"));
        }

        // Subclass hook that runs before the campaign padding and initialise.
        preInitialise();

        setRetainInstance(false);
        adjustCampaignLayout();
        initialise();

        setActivityTitle();

        return getMainView();
    }

    protected void preInitialise() {

    }

    protected abstract int getLayout();
    protected abstract void initialise();

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    @Override
    public LinearLayout getCampaignLayout() {
        // The layout is found once and cached, and only after the main view exists; it is null if
        // the layout has no campaignLayout.
        if (campaignLayout == null) {
            if (getMainView() != null) {
                campaignLayout = (LinearLayout) getMainView().findViewById(R.id.campaignLayout);
            }
        }
        return campaignLayout;
    }

    /**
     * Needs getMainView already set, as onCreateView does before initialise, because the pager and
     * tab row are looked up inside it.
     */
    protected void setupViewPager(FragmentVector fragmentList, int activeFragment, String stationArt, int tabCount) {

        int tabBorder = TunedTheme.getInstance(activity).getColourTopMenuUnderline();
        int textColour = TunedTheme.getInstance(activity).getColourTopMenuText();
        int textSize = getResources().getInteger(R.integer.host_tab);

        // When station art is given, the tab underline and text both use the main text colour, and
        // the text size is fixed at 14.
        if (!Utils.isNull(stationArt)) {
            tabBorder = TunedTheme.getInstance(activity).getColourMainText();
            textColour = TunedTheme.getInstance(activity).getColourMainText();
            textSize = 14;
        }

        final int tabTextColour = textColour;

        List<Fragment> handlePagerFragments = new Vector<>();
        List<String> handlePagerTitles = new Vector<>();

        // With tabCount 1 and two fragments, the adapter gets a single page, chosen by the
        // current index.
        if (tabCount == 1 && fragmentList.size() == 2) {
            // Only one page is shown: pick it by the current index
            if (getCurrentIndex() == 0) {
                handlePagerFragments.add(fragmentList.get(0).first);
                handlePagerTitles.add(fragmentList.get(0).second);
            } else {
                handlePagerFragments.add(fragmentList.get(1).first);
                handlePagerTitles.add(fragmentList.get(1).second);
            }
        } else {
            for (Pair<Fragment, String> fragmentPair : fragmentList) {
                handlePagerFragments.add(fragmentPair.first);
                handlePagerTitles.add(fragmentPair.second);
            }
        }

        pagerAdapter = new CustomPagerAdapter(getChildFragmentManager(), handlePagerFragments, handlePagerTitles);
        viewPager = (CustomViewPager) getMainView().findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setEnabled(false);
        // Each selection restyles the tabs unless a tab click started it, and then refreshes the
        // selected page's fragment, which must be a TunedFragment.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                if(!tabScrolling){
                    pageScrolling = true;
                    viewPager.clear();
                    scrollTab(position, tabTextColour);
                    pageScrolling = false;
                }
                ((TunedFragment)pagerAdapter.getItem(viewPager.getCurrentItem())).refresh();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        int height = 15;
        int topMargin = 0;
        int tabMargin = 20;
        int tabBackground = R.drawable.tab_selector_small;

        // Without station art the tabs take the default look: height 91 and margin 30 with the
        // large selector below SDK 19, else the theme height. The top margin clears the player
        // handle. With art they stay at height 15, margin 20 and no top margin.
        if (stationArt == null) {

            if (Build.VERSION.SDK_INT < 19) {
                height = 91;
                tabMargin = 30;
                tabBackground = R.drawable.tab_selector_large;
            } else {
                height = getResources().getInteger(R.integer.tab_height);
                tabBackground = R.drawable.tab_selector_small;
            }

            topMargin = (int) getResources().getDimension(R.dimen.player_handle_height);
        }

        // For example, no station art and a single page on SDK 19 or later gives 100 dp of
        // campaign padding.
        adjustCampaign(stationArt == null, handlePagerFragments == null || handlePagerFragments.size() < 2);

        initialiseTabHost(handlePagerFragments, height, tabBorder, textColour, textSize, topMargin, tabBackground,tabMargin, tabCount);

        // Selects the stored index; if it differs from page 0, onPageSelected moves the highlight
        // away from the first tab.
        setActiveFragment(getCurrentIndex());
    }

    /**
     * Works before the pager exists; only the stored index changes then.
     */
    public void setActiveFragment(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, true);
        }
        setCurrentIndex(index);
    }


    /**
     * Valid only after setupViewPager, since it reads pagerAdapter and viewPager.
     */
    public Fragment getActiveFragment() {
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Marks the tab at currentTab selected and dims every other tab; an index with no tab dims all
     * of them.
     */
    private void scrollTab(int currentTab, int textColour) {

        for (int i = 0; tabs != null && i < tabs.size(); i++) {
            View tabView = tabs.get(i);
            if (tabView != null){
                setSelected(i, i==currentTab, textColour);
            }
        }
    }

    private void initialiseTabHost(List<Fragment> fragments, int height, int tabBorder, int textColour, int textSize, int topMargin, int tabBackground, int tabMargin, int tabCount) {
        tabScroller = (LinearLayout) getMainView().findViewById(R.id.tabScroller);

        // Tabs appear only for two or more pages; a single page hides the row.
        if (fragments != null && fragments.size() >= 2) {
            tabScroller.removeAllViews();
            tabScroller.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) tabScroller.getLayoutParams()).height = (int) Utils.dpiToPixels(activity, height);
            ((LinearLayout.LayoutParams) tabScroller.getLayoutParams()).setMargins(8, topMargin, 0, 0);

            tabs = new ArrayList<>();
            // Only the first tabCount fragments get a tab, so a value of 1 gives a single tab
            // even with more pages.
            for (int i = 0 ; (i< tabCount) & (i < fragments.size()); i++) {
                // Each tab title comes from the fragment's getTitleResource, not from the pair
                // titles, so every page with a tab must be a TunedFragment.
                TunedFragment current = (TunedFragment) fragments.get(i);
                View button = addTab(activity, getString(current.getTitleResource()), null, i, tabBorder, textColour, textSize, tabBackground, tabMargin);
                tabs.add(button);
            }

            // Highlights the first tab; setupViewPager then selects the stored index.
            scrollTab(0, textColour);

        }
        else {
            // The tabs list keeps whatever it held before, and stays null on a first setup.
            tabScroller.setVisibility(View.GONE);
        }
    }

    private void setSelected(int i, boolean selected, int textColour) {
        if (tabs != null && tabs.size() > i) {
            View tab = tabs.get(i);
            if (!selected) {
                // The mask keeps only the top bit of alpha, so a dimmed tab turns
                // semi-transparent: 0xff333333 becomes 0x80333333.
                textColour = textColour & 0x80ffffff;
            }

            tab.setSelected(selected);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(textColour);
            }
        }
    }

    /**
     * Sets the campaign top padding in dp. Default tabs: 25 with tabs, and 100 on SDK 19 or later
     * or 70 below it without tabs. Station art: 40 without tabs, and 0 on SDK 19 or later or 10
     * below it with tabs.
     */
    private void adjustCampaign(boolean defaultTabBackground, boolean noTabs) {
        int top;
        if (defaultTabBackground) {
            // Using default tab background so we have to move campaign down past tab
            if(Build.VERSION.SDK_INT >= 19) {
                // New tabs
                top = (int) Utils.dpiToPixels(activity, noTabs ? 100 : 25);
            } else {
                top = (int) Utils.dpiToPixels(activity, noTabs ? 70 : 25);
            }
        } else {
            // Station background
            if(Build.VERSION.SDK_INT >= 19) {
                // New tabs
                top = (int) Utils.dpiToPixels(activity, noTabs ? 40 : 0);
            } else {
                top = (int) Utils.dpiToPixels(activity, noTabs ? 40 : 10);
            }
        }

        if (getCampaignLayout() != null) {
            getCampaignLayout().setBackgroundColor(defaultTabBackground ? TunedTheme.getInstance(activity).getColourNavigationBackground() : TunedTheme.getInstance(activity).getColourMainBackground());
            getCampaignLayout().setPadding(0, top, 0, 0);
        }
    }

    /**
     * Builds one tab as a TextView with 13 dp left, 5 dp right and tabMargin dp top margins, and
     * adds it to tabScroller, which must already be set.
     */
    @SuppressLint("NewApi")
    private View addTab(Activity context, String title, Drawable icon, final int tabId, int tabBorder, final int textColour, int textSize, int tabBackground, int tabMargin) {

        TextView button = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int left = (int) Utils.dpiToPixels(context, 13);
        int right = (int) Utils.dpiToPixels(context, 5);
        int top = (int) Utils.dpiToPixels(context, tabMargin);
        lp.setMargins(left, top, right, 0);
        button.setBackgroundResource(tabBackground);
        // Tints the selector background with the underline colour.
        button.getBackground().setColorFilter(tabBorder, PorterDuff.Mode.SRC_ATOP);

        // The font asset is loaded again for every tab.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "nadakita.ttf");

        button.setTypeface(tf);
        button.setText(title);
        button.setTextSize(textSize);
        button.setTextColor(textColour);

        final Activity activity = context;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks that arrive while onPageSelected is restyling are dropped.
                if (!pageScrolling) {
                    tabScrolling = true;
                    // The page changes only for a different tab, but restyling, the stored index
                    // and the ad call run on every click, including one on the current tab.
                    if (tabId != viewPager.getCurrentItem()) {
                        viewPager.setCurrentItem(tabId, true);
                    }

                    scrollTab(tabId, textColour);

                    setCurrentIndex(tabId);
                    // Each tab click turns ads back on through the controller and asks it for a
                    // fullscreen ad.
                    getController().setDisableAd(false);
                    getController().showFullscreenAd();

                    // Hides the soft keyboard if any view has focus.
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    tabScrolling = false;
                }
            }
        });

        tabScroller.addView(button, lp);
        return button;
    }

    /**
     * Always sets the navigation background, even when adjustCampaign had chosen the main
     * background for station art.
     */
    @Override
    protected void applyTheme() {
        if (getCampaignLayout() != null) {
            getCampaignLayout().setBackgroundColor(TunedTheme.getInstance(activity).getColourNavigationBackground());
        }
    }
}
