/*
 * Static helpers that join widget buttons to the player service. updateWidgetsHandlers gives every
 * widget a fresh RemoteViews whose buttons fire broadcasts made by createWidgetActionIntent. Those
 * broadcasts come back to NadaWidgetProviderClock.onReceive, which calls sendAction. sendAction
 * either forwards the action to a running AudioPlayerService or, when the service is down, opens
 * the startup activity through initAction. initAction first installs an ApplicationInterface built
 * by setupIntentUtils.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.galraro.android.data.ApplicationInterface;
import com.galraro.android.interfaces.AudioPlayerWidgetCallback;
import com.galraro.android.nada.NadaSplashActivity;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.ApplicationUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.SystemInformation;

import java.util.Map;

public class WidgetAction {


	// create intent to follow on a button action
	public static PendingIntent createWidgetActionIntent(Context context, String action)  {
		Intent actionIntent = new Intent(context, NadaWidgetProviderClock.class);
		actionIntent.setAction(action);
		// Intents that differ only in action are not equal for PendingIntent purposes, so each
		// button gets its own PendingIntent even though every one uses request code 0.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return actionPendingIntent;
	}

	public static void initAction(Context context, Map<String, Object> data) {
		// This installs the ApplicationInterface before ApplicationUtils.getStartupIntent builds
		// the intent.
		setupIntentUtils(context);
		Intent intent = ApplicationUtils.getStartupIntent(context, data, true, false);
		// When no startup intent is returned, nothing is launched.
		if (intent != null)
		{
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);
		}

	}

	/**
	 * Same as initAction with no extra data.
	 */
	public static void openAction(Context context) {
		initAction(context, null);
	}

	private static void startAudioPlayerService(Context context, String action) {
        // Only a service that is already running is sent the action; a stopped service is not
        // started here.
        if (AudioPlayerService.isRunning()) {
	        Intent intentUpdateAudioPlayerService = new Intent(context, AudioPlayerService.class);
	        intentUpdateAudioPlayerService.setAction(action);
	        context.startService(intentUpdateAudioPlayerService);
        }
	}
	
	private static void stopAudioPlayerService(Context context) {
        // A stop is requested only when the service is running.
        if (AudioPlayerService.isRunning()) {
	        Intent intentUpdateAudioPlayerService = new Intent(context, AudioPlayerService.class);
	        context.stopService(intentUpdateAudioPlayerService);
        }
	}
	
	/**
	 * When the service is not running and a message is given, the startup activity opens and the
	 * service is never contacted. In every other case the action goes to a running service with
	 * startService, followed at once by a stopService request.
	 */
	public static void sendAction(Context context, String message) {
		// service closed so it needs to initialise
		if (!AudioPlayerService.isRunning() && (message != null) && (message != NadaWidgetProviderClock.ACTION_WIDGET_UPDATE)) {
			initAction(context, null);
		}
		// send an action to active service
		else {
			startAudioPlayerService(context, message);
			stopAudioPlayerService(context);
		}
	}

	public static void registerAudioPlayerWidgetCallback(Context context, AudioPlayerWidgetCallback player) {
		AudioPlayerService.setWidgetCallback(player);
	}
	
	/**
	 * The anonymous interface keeps the given context and reads the device ID from it only when
	 * getDeviceUserId is called, not at setup time.
	 */
	public static void setupIntentUtils(final Context context) {
		ApplicationInterfaceUtils.setApplicationInterface(new ApplicationInterface() {
			@Override
			public String getHandsetPackageName() {
				return RadioHomeActivity.class.getPackage().getName();
			}

			@Override
			public String getStartupActivityName() {
				return NadaSplashActivity.class.getCanonicalName();
			}

			@Override
			public String getDeviceUserId() {
				return SystemInformation.getDeviceUniqueId(context);
			}

			@Override
			public String getIntermentTag() {
				String intermentTag = null;
				if (GlobalCache.getCurrentUser() != null)
				{
				}
				return intermentTag;
			}
			
			@Override
			public String getStreamsPath() {
				return ".streams";
			}
		 
			@Override
			public String getGcmSenderId() {
				return "YOUR_GCM_SENDER_ID";
			}

			@Override
			public String getApplicationId() {
				return "3";
			}

		});
	}
 
	/**
	 * Widget IDs are split into keyguard and home groups, and a null group is skipped. Each group
	 * gets one RemoteViews from getRemoteViews(context, flag) with the same seven bindings: the
	 * init layout and both player views open Init, both like buttons send Like, and the play and
	 * skip buttons send Play and Next.
	 */
	public static void updateWidgetsHandlers(Context context, AppWidgetManager widgetmanager, int[] appWidgetIds) {
		// keyguard widgets
		int[] keyguardIds = WidgetUtils.getWidgetIds(context, appWidgetIds, true);
		if (keyguardIds != null) {
			RemoteViews views = WidgetUtils.getRemoteViews(context, true);
			views.setOnClickPendingIntent(R.id.initLayout,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_INIT));
			views.setOnClickPendingIntent(R.id.widgetPlayer,
					  					  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_INIT));
			views.setOnClickPendingIntent(R.id.widgetPlayerGrey,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_INIT));
			views.setOnClickPendingIntent(R.id.like_button,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_LIKE));
			views.setOnClickPendingIntent(R.id.like_button_selected,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_LIKE));
			views.setOnClickPendingIntent(R.id.play_button,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_PLAY));
			views.setOnClickPendingIntent(R.id.skip_button,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_NEXT));
			// updateAppWidget applies the whole view, and its bindings, to every keyguard ID in
			// one call.
			widgetmanager.updateAppWidget(keyguardIds, views);
		}
		// home screen widgets
		int[] homeIds = WidgetUtils.getWidgetIds(context, appWidgetIds, false);
		if (homeIds != null) {
			RemoteViews views = WidgetUtils.getRemoteViews(context, false);
			views.setOnClickPendingIntent(R.id.initLayout,
					  					  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_INIT));
			views.setOnClickPendingIntent(R.id.widgetPlayer,
					  					  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_INIT));
			views.setOnClickPendingIntent(R.id.widgetPlayerGrey,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_INIT));
			views.setOnClickPendingIntent(R.id.like_button,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_LIKE));
			views.setOnClickPendingIntent(R.id.like_button_selected,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_LIKE));
			views.setOnClickPendingIntent(R.id.play_button,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_PLAY));
			views.setOnClickPendingIntent(R.id.skip_button,
										  createWidgetActionIntent(context, NadaWidgetProviderClock.ACTION_WIDGET_NEXT));
			widgetmanager.updateAppWidget(homeIds, views);
		}
	}

	/**
	 * Convenience overload that looks up the manager and all of this provider's widget IDs.
	 */
	public static void updateWidgetsHandlers(Context context) {
		AppWidgetManager widgetmanager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = WidgetUtils.getWidgetIds(context);
		updateWidgetsHandlers(context, widgetmanager, appWidgetIds);
	}

	/**
	 * true sends the Update action, which onReceive only logs, while false sends Init, which makes
	 * onReceive open the startup activity.
	 */
	public static void updateWidgetsHandlersBroadcast(Context context, boolean isPlaying) {
		Intent update = new Intent(context, NadaWidgetProviderClock.class);
		update.setAction(isPlaying ? NadaWidgetProviderClock.ACTION_WIDGET_UPDATE : NadaWidgetProviderClock.ACTION_WIDGET_INIT);
		context.sendBroadcast(update);
	}
	
}
