/*
 * Abstract base for fragments hosted by RadioHomeActivity. The activity field gives subclasses the
 * shared controller and a way to close the fragment. Once the host activity is created, the
 * subclass title hook runs. Subclasses hand over their root view through setMainView. The campaign
 * layout is then looked up inside it, and its bottom margin makes room for the player bar while a
 * station and track are playing. Until the main view is set, campaign lookups return null and
 * adjusting does nothing.
 */
package com.galraro.android.nada.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.controller.MediaFragmentController;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.Utils;

public abstract class TunedFragment extends VolatileFragment {

    // MEMBERS
	protected RadioHomeActivity activity;
	private View mainView = null;

    /**
     * Returns controller with important data for this fragment
     * @return
     */
	protected MediaFragmentController getController() {
		// Reads the host's controller field, so the activity must be set before this is called.
		return activity.controller;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after the host activity exists, so subclasses can set its title safely here.
		setActivityTitle();
	}

    public abstract void setActivityTitle();
    public abstract RadioUIContext getRadioUiContext();

    /**
     * Returns the campaign layout relative to the main fragment view.
     * @return
     */
	public ViewGroup getCampaignLayout() {
   	    // Looks the layout up inside the main view on each call, so it reflects whatever view was
   	    // set last.
   	    return mainView != null ? ((ViewGroup) mainView.findViewById(R.id.campaignLayout)) : null;
    }

    /**
     * Adds space to the campaign layout.
     */
    public void adjustCampaignLayout() {
        ViewGroup layout = getCampaignLayout();

        if(layout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();

            // Set margins for player region.
            if(PlayerCache.getCurrentStation(activity) != null &&  PlayerCache.getCurrentTrack(activity) != null) {
                // 56 dp converted to pixels, the space left for the player region.
                float regionHeight = Utils.dpiToPixels(activity, 56.0f);

                params.setMargins(0, 0, 0, (int) regionHeight);
            } else {
                params.setMargins(0, 0, 0, 0);
            }

            layout.setLayoutParams(params);
        }
    }

	
	// INTERFACE
	
	public abstract int getTitleResource();
	
	/**
	 * Default does nothing. Subclasses override it to reload their content.
	 */
	public void refresh() {
		
	}
	
	public void finish() {
        // Closing is handed to the host activity rather than finishing it.
        activity.closeFragment();
    }
	
	protected abstract void applyTheme();

    public View getMainView() {
        return mainView;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }
}
