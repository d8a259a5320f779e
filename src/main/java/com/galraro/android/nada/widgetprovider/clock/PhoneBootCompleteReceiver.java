/*
 * When the device finishes booting, sends the widget provider a standard update broadcast for
 * every widget ID, which AppWidgetProvider routes to onUpdate. It then clears the cached track
 * list and station.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.util.PlayerCache;

public class PhoneBootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Any other action is ignored.
    	if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            	Intent newintent = new Intent(context, NadaWidgetProviderClock.class);
            	newintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            	newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, WidgetUtils.getWidgetIds(context));
            	context.sendBroadcast(newintent);
		        //  sync the track store on a boot complete
            	try {
            		// clear track store
            		PlayerCache.setCurrentTracks(null, context);
		            PlayerCache.setCurrentStation(null, context);
            	}
            	catch (Exception e) 
            	{
            		// A failure while clearing the cache is logged to Crashlytics and printed, not
            		// rethrown; the update broadcast has already been sent by this point.
            		Crashlytics.logException(e);
            		e.printStackTrace();
            	}
        }
    }
   
    
}
