/*
 * Receives the widget's broadcasts and turns button taps into player commands. Each button
 * broadcast carries one of the action constants below, set by WidgetAction, and is forwarded
 * through WidgetAction.sendAction. As the AudioPlayerWidgetCallback, this class also passes
 * service events on to WidgetUI and WidgetListener. onUpdate and onAppWidgetOptionsChanged each
 * rebind the click handlers, register this instance with AudioPlayerService and then send the
 * service a null action.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galraro.android.interfaces.AudioPlayerWidgetCallback;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.util.CacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NadaWidgetProviderClock extends AppWidgetProvider implements AudioPlayerWidgetCallback {
	/** Logging constant */
	private static final String LOG                 = "nadaWidgetProvider";
	/** Action Intent definitions */
	public static String  ACTION_WIDGET_LIKE         = "Like";
	public static String  ACTION_WIDGET_DISLIKE      = "Dislike";
	public static String  ACTION_WIDGET_NEXT         = "Next";
	public static String  ACTION_WIDGET_PLAY         = "Play";
	public static String  ACTION_WIDGET_INIT    	 = "Init";
	public static String  ACTION_WIDGET_OPEN	 	 = "Open";
	/**
	 * onReceive has no branch for this action, so it falls through to super.onReceive.
	 */
	public static String  ACTION_WIDGET_WAIT         = "Wait";
	/**
	 * WidgetAction.updateWidgetsHandlersBroadcast sends this when isPlaying is true; onReceive
	 * only logs it.
	 */
	public static String  ACTION_WIDGET_UPDATE	 	 = "nadaWidgetUpdate";
	public static String  ACTION_WIDGET_CLOCK        = "Clock";

	/** Broadcast receiver */
	private static BroadcastReceiver clockReceiver;

	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}
	
	public void onDeleted(Context context,
			int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}

	public void onUpdate(Context context,
			AppWidgetManager appWidgetMgr,
			int[] appWidgetIds)
	{
		// update widget click handlers
		WidgetAction.updateWidgetsHandlers(context, appWidgetMgr, appWidgetIds);
		WidgetAction.registerAudioPlayerWidgetCallback(context, this);
		// A null message makes sendAction skip initAction, so the service receives the null action
		// only if it is already running.
		WidgetAction.sendAction(context, null);
	}

	public void onReceive(Context context,
			Intent intent)
	{
		// Every broadcast rebinds the click handlers of all widgets before it is dispatched,
		// including broadcasts that return early below.
		WidgetAction.updateWidgetsHandlers(context);

		String action = intent.getAction();
		if (action != null) {
			// These five actions go to the service and return before super.onReceive, so
			// AppWidgetProvider never sees them.
			if ((action.equals(ACTION_WIDGET_LIKE)) ||
					(action.equals(ACTION_WIDGET_DISLIKE)) ||
					(action.equals(ACTION_WIDGET_PLAY)) ||
					(action.equals(ACTION_WIDGET_NEXT)) ||
					(action.equals(ACTION_WIDGET_CLOCK))
					)			
			{
				WidgetAction.sendAction(context, action);
				return;
			} 
			else if (action.equals(ACTION_WIDGET_UPDATE))
			{
				// new handlers
				Log.i(LOG, ACTION_WIDGET_UPDATE);
				return;
			}
			else if (action.equals(ACTION_WIDGET_INIT) ||
					action.equals(ACTION_WIDGET_OPEN))
			{
				// launch the startup activity
				Log.i(LOG, ACTION_WIDGET_INIT);
				// Init and Open launch the startup activity and then fall through to
				// super.onReceive, which ignores actions it does not handle; a null action skips
				// every branch.
				WidgetAction.initAction(context, null);
			}
		}

		// Standard APPWIDGET_* broadcasts reach this call, and AppWidgetProvider routes them to
		// onUpdate and the other overrides.
		super.onReceive(context, intent);
	}

	/**
	 * These callback methods are reached through the interface registered with AudioPlayerService,
	 * and each one only delegates to WidgetUI or WidgetListener.
	 */
	public void setIdle(AudioPlayerService audioPlayerService, Context context) {
		WidgetUI.setWidgetIdle(audioPlayerService);
	}

	public void update(AudioPlayerService audioPlayerService, Context context) {
		WidgetUI.updateWidget(audioPlayerService, context);
	}

	public void updateUI(AudioPlayerService audioPlayerService, Context context) {
		WidgetUI.updateWidgetUI(audioPlayerService);
	}

	public void start(AudioPlayerService audioPlayerService, String action, Context context) {
		WidgetListener.onStartAction(audioPlayerService, action, context);
	}

	public void stop(AudioPlayerService audioPlayerService, Context context) {
		WidgetListener.onStop(audioPlayerService);
	}

	public void setAd(AudioPlayerService audioPlayerService, Context context) {
		WidgetUI.setWidgetAd(audioPlayerService);
	}

	public void setDisabled(AudioPlayerService audioPlayerService, Context context) {
		WidgetUI.setWidgetDisabled(audioPlayerService);
	}

	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(Context context,
	        AppWidgetManager appWidgetManager,
	        int appWidgetId,
	        Bundle newOptions)
	{
	    // The size is read from the manager's stored options for this widget, not from newOptions.
	    Bundle options   = appWidgetManager.getAppWidgetOptions(appWidgetId);
	    int    minWidth  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	    int    minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

	    //  clean the image cache folder
	    String pathFile = CacheUtils.getCacheLocation(context);
	    List<File> filesList = new ArrayList<File>();
	    File directory = new File(pathFile);
	    File[] files = directory.listFiles();
	  
	    // listFiles returns null when the cache path is missing or is not a directory, and then
	    // the cleanup is skipped.
	    if (files != null) {
	        for (File f : files) {
	            // Only .jpg files are deleted; every other file in the cache folder is kept.
	            if (f.exists() && f.getName().endsWith(".jpg")) {
	            	f.delete();
	            }
	        }
	    }
	    appWidgetManager.updateAppWidget(appWidgetId, WidgetUtils.getRemoteViews(context, minWidth, minHeight));
		// updateAppWidget has just replaced the whole view, so the click handlers must be bound
		// again or the buttons would stop responding.
		WidgetAction.updateWidgetsHandlers(context);
		WidgetAction.registerAudioPlayerWidgetCallback(context, this);
		WidgetAction.sendAction(context, null);

	    super.onAppWidgetOptionsChanged(context,
	                                    appWidgetManager,
	                                    appWidgetId,
	                                    newOptions);
	}
	
}
