/*
 * Handles notification taps as a started service. When a route URL is cached, it first sends an
 * "FCM"/"tap" analytics event. It then builds a startup intent from the incoming one and launches
 * that activity. A null intent does nothing, and binding is not supported.
 */
package com.galraro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galraro.android.util.ApplicationUtils;
import com.galraro.android.util.GlobalCache;

public class NotificationIntentService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		processIntent(intent);
		// Returns the superclass's default restart mode, so the service itself decides nothing
		// about restarts.
		return super.onStartCommand(intent, flags, startId);
	}

	private void processIntent(Intent intent) {
		if (intent != null) {
			if (GlobalCache.getRouteURL() != null) {
				// Obtain the default Tracker for this context
				Tracker tracker = GlobalCache.getTracker(this.getApplicationContext());

				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("FCM")
						.setAction("tap")
						.setLabel("action :" + GlobalCache.getRouteURL())
						.build());
			}

			String action = intent.getAction();
			// The last argument is true only when the action is exactly "audio_caching"; any other
			// action, including null, passes false.
			Intent startIntent = ApplicationUtils.getStartupIntent(this.getApplicationContext(), intent, true, "audio_caching".equals(action));

			if (startIntent != null) {
				// NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
				// SINGLE_TOP reuses an existing instance on top instead of stacking a new one.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(startIntent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
