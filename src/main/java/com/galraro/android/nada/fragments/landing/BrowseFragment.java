package com.galraro.android.nada.fragments.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;

/**
 * <strong>BrowseFragment</strong> class
 * Inflates the browse layout and applies the theme to it.
 *
 */
public class BrowseFragment extends TunedFragment {

    /**
     * Returns no view when there is no container, as nothing would display it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }

        // The cast assumes the host is RadioHomeActivity; the theme lookup in applyTheme uses this
        // reference.
        activity = (RadioHomeActivity) getActivity();
        setMainView(inflater.inflate(R.layout.fragment_browse, container, false));
        // Must follow setMainView, since applyTheme colours the main view and would fail on a null
        // view.
        layout();
        return getMainView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * layout() : applies the theme to the fragment's view.
     */
    public void layout() {
        applyTheme();
    }

    @Override
    protected void notifyDataSetChanged() {
    }

    @Override
    public int getTitleResource() {
        return R.string.label_browse;
    }

    @Override
    protected void applyTheme() {
        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.LANDING;
    }

    @Override
    public void setActivityTitle() {
        // Clears the title and subtitle and shows no navigation icon on the browse landing screen.
        getController().setActivityTitle(null, null, null, null,true);
    }

}
