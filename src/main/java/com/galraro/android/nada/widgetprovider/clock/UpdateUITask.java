package com.galraro.android.nada.widgetprovider.clock;

import android.content.Context;
import android.os.AsyncTask;

import com.galraro.android.service.AudioPlayerService;

/**
 * Debounces widget refreshes from the service: each task waits 1.5 s, and only the last pending
 * one redraws.
 */
public class UpdateUITask extends AsyncTask<Void, Void, Void>  {

	private static final String TAG = "UpdateUITask";
	private AudioPlayerService audioPlayerService;
	private Context context;
	/**
	 * Count of created, unfinished tasks; kept separately from the handler task counter.
	 */
	private static int isUpdating = 0;

	public UpdateUITask(AudioPlayerService audioPlayerService) {
		this.audioPlayerService = audioPlayerService;
		// The application context is kept so it can still send a broadcast after the service
		// stops.
		this.context = audioPlayerService.getApplicationContext();
		// inc updating counter
		setUpdating();
	}
	
	@Override
	protected Void doInBackground(Void... urls) {
		try {
			// wait for 1.5s
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		// set updated - decrement updating counter
		setUpdated(audioPlayerService, context);
	}

	
	/*
	 * Updating specific synchronized operations
	 */
	
	private static synchronized final void setUpdating() {
		isUpdating += 1;
	}

	// if this is the last to complete, update the widget
	private static synchronized final void setUpdated(AudioPlayerService audioPlayerService, Context context) {
		isUpdating -= 1;
		// Only the final completion acts, so a burst of state changes causes one redraw.
		if (isUpdating == 0) {
			// service is still running - safe to update the views
			if (AudioPlayerService.isRunning()) {
				WidgetUI.updateWidget(audioPlayerService, context);
			}
			// set defaults - service is being destroyed
			else {
				// true resets the widgets to their defaults without sending the Init action.
				WidgetAction.updateWidgetsHandlersBroadcast(context,true);
			}
		}
	}
}
