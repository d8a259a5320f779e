package com.galraro.android.nada.activity;

import android.app.Activity;

import com.galraro.android.util.CampaignUtils;

/**
 * Plain Activity subclass that sets the campaign background on the decor view on each resume,
 * before the superclass runs.
 */
public class TransitionFragmentActivity extends Activity {

    protected void onResume() {

        // Initialize the decorView.
        getWindow().getDecorView().setBackgroundDrawable(CampaignUtils.getCampaignBackground());

        super.onResume();
    }

}
