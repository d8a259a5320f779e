/*
 * Handles incoming Firebase data messages. The action value is sent as an analytics event. When
 * message text is present, the action is stored as the route URL and a high-priority notification
 * showing the text is posted under a fixed id, with a content intent that goes through
 * NotificationIntentService.
 */
package com.galraro.android.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galraro.android.constants.NotificationConstants;
import com.galraro.android.library.R;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.ApplicationUtils;
import com.galraro.android.util.GlobalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class FirebaseService extends FirebaseMessagingService {

	private static final String TAG = "FCM Service";
	private NotificationManager notificationManager = null;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> response = remoteMessage.getData();
		// Fetched on each message, so processMessage has a manager before it posts anything.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		processMessage(response);
	}

	private void processMessage(Map<String, String> response) {
		final String action = response.get("action");
		String message = response.get("message");
		Log.d(TAG, "FCM message: " + message);

		Tracker tracker = GlobalCache.getTracker(getApplicationContext());
		if (action != null) {
			// For a webview action, the part after the first '/' is URL-decoded for the event
			// label; 'webview/a%20b' gives label 'action : webview/a b'. With no '/', indexOf
			// gives -1 and the whole action is used. If decoding fails, the raw part is kept.
			if (action.contains("webview")) {
				String url = action.substring(action.indexOf("/") + 1, action.length());
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("FCM")
						.setAction("receive in app")
						.setLabel("action : webview/" + url)
						.build());
			} else {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("FCM")
						.setAction("receive in app")
						.setLabel("action :" + action)
						.build());
			}
		}

		if (null != message) {
			// The route is stored only when the message also has text; an action alone is tracked
			// but neither stored nor shown.
			if (action != null)
				GlobalCache.setRouteURL(action);
			// Class.forName throws when the handset package has no such splash class, and the
			// catch below then skips the notification.
			final String nadaSplashActivity = ApplicationInterfaceUtils.getHandsetPackageName() + ".NadaSplashActivity";
			try {
				new Intent(this, Class.forName(nadaSplashActivity)).
						setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(getString(R.string.app_name));
				builder.setTicker(message);
				builder.setContentText(message);
				builder.setSmallIcon(R.drawable.icon);
				builder.setColor(ContextCompat.getColor(this, R.color.notification));
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				builder.setContentIntent(ApplicationUtils.getNotificationIntent(this, null, false, NotificationIntentService.class));
				// Set as both ongoing and auto-cancel: it can't be swiped away but is cleared when
				// tapped.
				builder.setOngoing(true);
				builder.setAutoCancel(true);
				notificationManager.notify(NotificationConstants.NOTIFICATION_GCM_SERVICE_ID, builder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
