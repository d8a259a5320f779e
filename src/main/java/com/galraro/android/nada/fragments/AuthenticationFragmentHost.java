package com.galraro.android.nada.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.util.Pair;

import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.activity.TunedHostFragment;
import com.galraro.android.nada.fragments.authentication.LoginFragment;
import com.galraro.android.nada.fragments.authentication.RegisterFragment;
import com.galraro.android.nada.fragments.pager.FragmentVector;

/**
 * Hosts the sign-in screens: page 0 creates a login (RegisterFragment), page 1 signs in with an
 * existing one (LoginFragment). Only one of them is shown, chosen by the index the host is opened
 * with, so there is no tab strip; RadioHomeActivity switches between them by opening the host
 * again with the other index.
 */
public class AuthenticationFragmentHost extends TunedHostFragment {

    public static final int REGISTER_INDEX = 0;
    public static final int LOGIN_INDEX = 1;

    private RegisterFragment registerFragment;
    private LoginFragment loginFragment;

    @Override
    protected int getLayout() {
        return R.layout.fragment_host;
    }

    @Override
    protected void initialise() {
        registerFragment = (RegisterFragment) Fragment.instantiate(activity, RegisterFragment.class.getName());
        loginFragment = (LoginFragment) Fragment.instantiate(activity, LoginFragment.class.getName());

        FragmentVector fragments = new FragmentVector();
        // The order of these adds must match REGISTER_INDEX (0) and LOGIN_INDEX (1), because the
        // current index picks the page by position.
        fragments.add(Pair.create((Fragment) registerFragment, getString(registerFragment.getTitleResource())));
        fragments.add(Pair.create((Fragment) loginFragment, getString(loginFragment.getTitleResource())));

        // A tab count of 1 with two fragments gives the pager the single page picked by the
        // current index.
        setupViewPager(fragments, getCurrentIndex(), null, 1);
    }

    /**
     * Collapses the open email form of the shown screen back to its social sign-in options (or, on
     * the login screen, leaves the password reset); the back key does this while the context is
     * PASSWORD_LOGIN or PASSWORD_REGISTER.
     */
    public void swapQuickLogin() {
        Fragment shown = getActiveFragment();

        if (shown instanceof LoginFragment) {
            ((LoginFragment) shown).swapQuickLogin();
        } else if (shown instanceof RegisterFragment) {
            ((RegisterFragment) shown).swapQuickLogin();
        }
    }

    /**
     * The activity hands results to this host: the Facebook and Twitter sign-in screens' results
     * go on to the shown screen, which passes them to its buttons.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Super runs first, then the same result goes on to the shown screen so its sign-in
        // buttons receive it.
        getActiveFragment().onActivityResult(requestCode, resultCode, data);
    }

    private TunedFragment getShownFragment() {
        // Picks the screen from the stored index rather than the pager, so it still answers before
        // the pager exists; both fields are null until initialise() runs.
        return getCurrentIndex() == LOGIN_INDEX ? loginFragment : registerFragment;
    }

    @Override
    protected void notifyDataSetChanged() {
        // The adapter only exists once setupViewPager has run, so a change notified before
        // initialise() is skipped.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getTitleResource() {
        // Before initialise() both fragments are null, so the title falls back to the create-login
        // title, which matches the register screen at index 0.
        return getShownFragment() != null ? getShownFragment().getTitleResource() : R.string.title_create_login;
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.AUTHENTICATION;
    }

    @Override
    public void setActivityTitle() {
        getController().setActivityTitle(getString(R.string.ic_back_arrow), getString(getTitleResource()), null, null, false);
    }
}
