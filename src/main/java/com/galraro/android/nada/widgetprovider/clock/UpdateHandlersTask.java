package com.galraro.android.nada.widgetprovider.clock;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Debounces handler refreshes: each task waits 0.5 s, and only the last one still pending sends
 * the update broadcast.
 */
public class UpdateHandlersTask extends AsyncTask<Void, Void, Void>  {

	private static final String TAG = "UpdateHandlersTask";
	private Context context;
	/**
	 * Counts tasks created but not yet finished. Starting three tasks together gives 3, and only
	 * the third completion brings it to 0.
	 */
	private static int isUpdating = 0;

	public UpdateHandlersTask(Context context) {
		this.context = context;
		// inc updating counter
		setUpdating();
	}
	
	@Override
	protected Void doInBackground(Void... urls) {
		try {
			// wait for 0.5s
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		// set updated - decrement updating counter
		setUpdated(context);
	}

	
	/*
	 * Updating specific synchronized operations
	 */
	
	private static synchronized final void setUpdating() {
		isUpdating += 1;
	}

	// if this is the last to complete, update the handlers
	private static synchronized final void setUpdated(Context context) {
		// Runs on the UI thread after the wait; synchronized keeps the count consistent with
		// constructors on other threads.
		isUpdating -= 1;
		if (isUpdating == 0) {
			WidgetAction.updateWidgetsHandlersBroadcast(context.getApplicationContext(),true);
		}
	}
	
}
