package com.galraro.android.nada.widgetprovider.clock;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.galraro.android.nada.R;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.util.PlayerCache;

public class WidgetListener {

	private static final String TAG = "WidgetListener";

	/**
	 * Routes the service's start action to a widget handler. The clock action always runs; the
	 * others need a valid track. Exceptions are only printed.
	 */
	public static void onStartAction(AudioPlayerService audioPlayerService, String action, Context context) {
		Log.i(TAG, "Called Service onStart action: " + action);
		try {
			if (action != null) {
				// If we are checking the date
				if (action.equals(NadaWidgetProviderClock.ACTION_WIDGET_CLOCK)) {
					onClock(audioPlayerService);
					return;
				}
				
				// If we have no tracks to play
				if (!WidgetUtils.isValidTrack(audioPlayerService)) {
					return;
				}
				
				// Otherwise update the UI
				WidgetUI.setWidgetWait(audioPlayerService);
				
				// Then call the relevant method
				if (action.equals(NadaWidgetProviderClock.ACTION_WIDGET_PLAY)) {
					onPlay(audioPlayerService);
				} else if (action.equals(NadaWidgetProviderClock.ACTION_WIDGET_NEXT)) {
					onPlayNext(audioPlayerService, context);
				} else if (action.equals(NadaWidgetProviderClock.ACTION_WIDGET_LIKE)) {
					onLike(audioPlayerService, context);
				} else if (action.equals(NadaWidgetProviderClock.ACTION_WIDGET_DISLIKE)) {
					onDislike(audioPlayerService, context);
				} else {
					// An unknown action or a null action only redraws the widget.
					WidgetUI.updateWidget(audioPlayerService, context);
				}
			} else {
				WidgetUI.updateWidget(audioPlayerService, context);
			}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void onPlay(AudioPlayerService audioPlayerService) {
		// Pause if it is playing
		if (audioPlayerService.isPlaying()) {
			audioPlayerService.pausePlayback();
		} else {
			// Resume if it has started, otherwise play it if we have cached tracks
			if (audioPlayerService.hasStarted()) {
				audioPlayerService.resumePlayback();
			} else if (PlayerCache.getCurrentTracks(audioPlayerService.getBaseContext()) != null && PlayerCache.getCurrentTracks(audioPlayerService.getBaseContext()).size() > 0) {
					audioPlayerService.startPlayback();
			} else {
				Toast.makeText(audioPlayerService, audioPlayerService.getResources().getString(R.string.label_empty_widget), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private static void onPlayNext(AudioPlayerService audioPlayerService, Context context) {
		// Update UI before track actually changes
		WidgetUI.showSkipping(audioPlayerService, true);
		
		// force a start playback / stream of next track, unless last track
		if (WidgetUtils.isLastTrack(audioPlayerService)) {
			WidgetUI.updateWidget(audioPlayerService, context);
		} else {
			audioPlayerService.nextButtonClicked();
		}
	}

	private static void onLike(AudioPlayerService audioPlayerService, Context context) {
		//Update UI before request completes in background thread
		WidgetUI.onLike(audioPlayerService);
		
		if (WidgetUtils.likedTrack(audioPlayerService)) {
			//  set the widget states
			WidgetUI.updateWidget(audioPlayerService, context);
		}
	}
	
	private static void onDislike(AudioPlayerService audioPlayerService, Context context) {
		// The service only skips ahead once the dislike succeeds.
		if (WidgetUtils.dislikedTrack(audioPlayerService)) {
			//  force a start playback / stream of next track
			audioPlayerService.nextButtonClicked();
			//  set the widget states
			WidgetUI.updateWidget(audioPlayerService, context);
		}
	}

	private static void onClock(AudioPlayerService audioPlayerService) {
		Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
		// Needed because the activity is started from a service, not from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		audioPlayerService.startActivity(i);
	}
	
	public static void onStop(AudioPlayerService audioPlayerService) {
		// reset to idle state on stop
		WidgetUI.resetWidgetUI(audioPlayerService);
	}
	
}
