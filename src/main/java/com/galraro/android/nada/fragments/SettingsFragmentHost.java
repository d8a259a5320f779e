package com.galraro.android.nada.fragments;

import android.app.Fragment;
import android.util.Pair;
import android.view.View;

import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedHostFragment;
import com.galraro.android.nada.fragments.pager.FragmentVector;
import com.galraro.android.nada.fragments.settings.AccountFragment;
import com.galraro.android.nada.fragments.settings.OptionsFragment;
import com.galraro.android.nada.fragments.settings.PasswordFragment;

/**
 * Hosts the settings screens: the account and playback options tabs, plus the change-password
 * page, which has no tab of its own and takes the account tab's place while it is shown.
 */
public class SettingsFragmentHost extends TunedHostFragment {

    /**
     * These indices are the pager positions, so they must follow the order in which initialise
     * adds the pages.
     */
    public static final int ACCOUNT_INDEX = 0;
    public static final int OPTIONS_INDEX = 1;
    public static final int PASSWORD_INDEX = 2;

    private AccountFragment accountFragment;
    private OptionsFragment optionsFragment;
    private PasswordFragment passwordFragment;

    @Override
    protected int getLayout() {
        return R.layout.fragment_host;
    }

    @Override
    protected void initialise() {
        // Fragment.instantiate builds each page through its public no-argument constructor.
        accountFragment = (AccountFragment) Fragment.instantiate(activity, AccountFragment.class.getName());
        optionsFragment = (OptionsFragment) Fragment.instantiate(activity, OptionsFragment.class.getName());
        passwordFragment = (PasswordFragment) Fragment.instantiate(activity, PasswordFragment.class.getName());

        FragmentVector fragments = new FragmentVector();
        fragments.add(Pair.create((Fragment) accountFragment, getString(accountFragment.getTitleResource())));
        fragments.add(Pair.create((Fragment) optionsFragment, getString(optionsFragment.getTitleResource())));
        // The password page goes last, because the tab count passed to setupViewPager covers only
        // the first two pages.
        fragments.add(Pair.create((Fragment) passwordFragment, getString(passwordFragment.getTitleResource())));

        // Only the first two pages get a tab; the password page is reached through swapToPassword.
        setupViewPager(fragments, getCurrentIndex(), null, 2);
    }

    /**
     * Shows the change-password page in place of the account details. The tabs are hidden while
     * it is shown, and the context becomes PASSWORD so that back returns to the account.
     */
    public void swapToPassword() {
        // Hides the tabs and marks the context PASSWORD, so the activity's back handling can send
        // the user to swapToAccount.
        setActiveFragment(PASSWORD_INDEX);
        if (tabScroller != null) {
            tabScroller.setVisibility(View.GONE);
        }
        // The context becomes PASSWORD here, and swapToAccount sets it back to this host's
        // SETTINGS.
        activity.setCurrentContext(RadioUIContext.PASSWORD);
        // The password page's title replaces the profile title while the page is shown.
        passwordFragment.setActivityTitle();
    }

    /**
     * Returns from the change-password page to the account details and their tabs.
     */
    public void swapToAccount() {
        // Undoes every step of swapToPassword: the page, the tabs, the context and the title.
        setActiveFragment(ACCOUNT_INDEX);
        if (tabScroller != null) {
            tabScroller.setVisibility(View.VISIBLE);
        }
        activity.setCurrentContext(getRadioUiContext());
        accountFragment.setActivityTitle();
    }

    /**
     * Saves the account details that were edited and closes the settings; used when leaving them.
     */
    public void saveChanges() {
        accountFragment.saveChanges(true);
    }

    /**
     * Shows the stored playback preferences again after they were changed elsewhere (mobile data
     * allowed from the connectivity dialog).
     */
    public void updatePreferences() {
        // Runs only once the options page has both been built and created its view. Before that,
        // nothing is refreshed here.
        if (optionsFragment != null && optionsFragment.getMainView() != null) {
            optionsFragment.populateSettings();
        }
    }

    @Override
    protected void notifyDataSetChanged() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.label_profile;
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.SETTINGS;
    }

    @Override
    public void setActivityTitle() {
        getController().setActivityTitle(getString(R.string.ic_back_arrow), getString(R.string.label_profile), null, null, false);
    }
}
