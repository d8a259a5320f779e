/*
 * Shows the settings screen, with a switch for streaming over mobile data, version and build
 * labels, a customer number, and links to support, the privacy page and three social profiles.
 * onCreateView inflates the layout and calls layout(), which binds the views and their listeners,
 * applies the theme colours and then calls populateSettings() to fill in the values.
 * populateSettings() and the switch listener share the populating flag, so setting the switch from
 * the stored preference does not write that preference back. The mobile-data preference is only
 * stored as true when a mobile network is available and the SIM is ready.
 */
package com.galraro.android.nada.fragments.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melretix.android.sdk.activity.TopicListActivity;
import com.galraro.android.data.BuildEnvironment;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.delegate.PlatformDelegate;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.SystemInformation;
import com.galraro.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The options fragment.
 */
public class OptionsFragment extends TunedFragment {

	/**
	 * True while populateSettings() fills the views; the switch listener checks it so that
	 * programmatic setChecked calls are not taken as user choices.
	 */
	private boolean populating=false;
	/**
	 * Shows and edits the stored use-3g preference.
	 */
	private Switch streamingMode;
	private TextView version;
	private TextView build;
	private TextView support;
	private TextView viewTerms;
    
    private TextView textViewAPI;
    private TextView customerNo;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no parent to attach to, so no view is built, and layout() and
        // the fields it sets are skipped.
        if (container == null) {
            return null;
        }
        
        // Casts to the host activity type; attaching this fragment to any other activity throws
        // ClassCastException here.
        activity = (RadioHomeActivity) getActivity();
    	
        // The main view must be set before layout(), since every lookup there goes through
        // getMainView().
        setMainView(inflater.inflate(R.layout.fragment_options, container, false));
        
        layout();
        
        return getMainView();
	}
	
    private void layout() {
        streamingMode = (Switch)getMainView().findViewById(R.id.streamingCheck);
        streamingMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ignores the change events fired by populateSettings() calling setChecked.
				if(!populating) {
					// Mobile data streaming can only be enabled with a mobile network and a ready SIM
					boolean use3g = !NetworkConnectivity.getInstance(activity).isMobileNetworkAvailable() || NetworkConnectivity.getInstance(activity).getSimState() != TelephonyManager.SIM_STATE_READY? false : isChecked;
					// The condition above stores false whenever the mobile network is missing or
					// the SIM is not ready, whatever isChecked is; turning the switch on with no
					// SIM still stores false.
					PreferenceUtils.setUse3g(activity, use3g);
					// Notifies the controller only after the new preference has been written.
					getController().setNetworkStatus();
					
				}
			}
        	
        });
        // Uses the same condition as the listener, checked once when the view is built: the switch
        // can only be toggled with a mobile network and a ready SIM.
        streamingMode.setEnabled(NetworkConnectivity.getInstance(activity).isMobileNetworkAvailable() && NetworkConnectivity.getInstance(activity).getSimState() == TelephonyManager.SIM_STATE_READY);
        
        version = (TextView)getMainView().findViewById(R.id.version);
        build = (TextView)getMainView().findViewById(R.id.build);
        support = (TextView)getMainView().findViewById(R.id.support);
        viewTerms = (TextView)getMainView().findViewById(R.id.viewTerms);
        
        textViewAPI = (TextView) getMainView().findViewById(R.id.api);
        textViewAPI.setVisibility(View.GONE);
               
        customerNo = (TextView) getMainView().findViewById(R.id.customerNo);
        // The text is the customer_no string, a space, then the current user's id;
        // GlobalCache.getCurrentUser() must not be null here or this line throws.
        customerNo.setText(getString(R.string.customer_no) + " " + GlobalCache.getCurrentUser().getUserId());
        
        
        // Opens the help topic list through navigateToSupport().
        support.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToSupport();				
			}        	
        });
        viewTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the privacy terms page in whichever app handles an ACTION_VIEW intent for
				// the URI.
				Uri uri = Uri.parse("http://www.radio-app.example/privacy");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);				
			}        	
        });

        TextView tvFacebook =    (TextView)getMainView().findViewById(R.id.socialFacebook);
        TextView tvTwitter =    (TextView)getMainView().findViewById(R.id.socialTwitter);
        TextView tvInstagram =    (TextView)getMainView().findViewById(R.id.socialInstagram);

        // Each social link opens its page with ACTION_VIEW; if no app can handle the intent,
        // startActivity throws ActivityNotFoundException and a long toast reports that no browser
        // is available.
        tvFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://www.facebook.com/ExampleRadio.App"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(
                            activity,
                            getString(R.string.error_no_browser),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same open-or-toast handling as the first social link.
        tvTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://twitter.com/example_radio"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(
                            activity,
                            getString(R.string.error_no_browser),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same open-or-toast handling as the first social link.
        tvInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://www.instagram.com/example_radio"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(
                            activity,
                            getString(R.string.error_no_browser),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs after every field above is bound, because applyTheme() colours them; populating
        // comes last so the values are set on themed views.
        applyTheme();
        
        populateSettings();
        
    }

    /**
     * Nothing to refresh here; the values are read in populateSettings().
     */
    @Override
    protected void notifyDataSetChanged() {
    	
    }
    
    @Override
	public int getTitleResource() {
        return R.string.label_playback;
    }

    @Override
    protected void applyTheme() {
    	// Uses the theme's main background and main text colours; the streaming label and section
    	// headers are looked up by id here because they are not kept as fields.
    	getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());
        version.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        build.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        support.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        customerNo.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        
        TextView streamingLabel = (TextView)getMainView().findViewById(R.id.streamingLabel);
        streamingLabel.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        
        // Collecting the three section headers lets one loop give them all the main text colour.
        List<TextView> sections = new ArrayList<TextView>();
        sections.add((TextView)getMainView().findViewById(R.id.sectionMobileData));
        sections.add((TextView)getMainView().findViewById(R.id.sectionSupport));
        sections.add((TextView)getMainView().findViewById(R.id.sectionVersion));
        
        for(TextView section: sections) {
        	section.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        }
    }
    
    @Override
    public RadioUIContext getRadioUiContext() {
    	return RadioUIContext.SETTINGS;
    }
   

    private void showAPISwitchingAlert(Context context){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setMessage(getString(R.string.app_exit))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        killApp();
                    }
                });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                killApp();
            }
        });

        alertBuilder.show();
    }

    private void killApp() {
        Intent killIntent  = new Intent("com.galraro.android.radio.ACTION_CLOSE");
        getActivity().sendBroadcast (killIntent);
    }
    
    private void navigateToSupport() {
        // Opens the support topic list styled with DeskAppTheme.
        TopicListActivity.start(activity, R.style.DeskAppTheme);
    }

    /**
     * The guard makes a call that arrives while population is in progress return without doing
     * anything.
     */
    public void populateSettings() {
    	if(!populating) {
            populating=true;
            // Clears a stored true preference when mobile data cannot be used, so the switch is
            // set off here without a mobile network and a ready SIM.
            if (!NetworkConnectivity.getInstance(activity).isMobileNetworkAvailable() || NetworkConnectivity.getInstance(activity).getSimState() != TelephonyManager.SIM_STATE_READY) {
                PreferenceUtils.setUse3g(activity, false);
            }
    		// setChecked fires the change listener, which does nothing because populating is true.
    		streamingMode.setChecked(PreferenceUtils.getUse3g(activity));
    		
    		String versionNumber = getString(R.string.label_version) + " " + SystemInformation.getVersionName(activity);
    		version.setText(versionNumber);
    		
    		// For example, with version number 42 and a non-production environment whose name is
    		// QA, the text ends in "42 (QA)"; production builds, or an environment name that
    		// Utils.isNull rejects, show only the number.
    		String buildNumber = getString(R.string.label_build) + " " + SystemInformation.getVersionNumber(activity);
    		if(!Utils.isNull(PlatformDelegate.getBuildEnvironment().getName()) && PlatformDelegate.getBuildEnvironment() != BuildEnvironment.PRODUCTION) {
    			buildNumber += " (" + PlatformDelegate.getBuildEnvironment().getName() + ")";
    		}
    		build.setText(buildNumber);

            // Resets the flag so that later user toggles are stored again.
            populating=false;
        }

    }
    
    @Override
    public void setActivityTitle() {
        // Sets the title bar to a back-arrow icon and the profile label.
        getController().setActivityTitle(getString(R.string.ic_back_arrow), getString(R.string.label_profile), null, null, false);
    }

}
