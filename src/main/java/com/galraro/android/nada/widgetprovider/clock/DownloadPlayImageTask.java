/*
 * Downloads an image on a background thread through WidgetUtils.downloadImage, using only the
 * first URL given to execute. Back on the UI thread it redraws the widget with
 * WidgetUI.updateWidget when the download reports success, and otherwise calls
 * WidgetUI.resetWidget.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galraro.android.service.AudioPlayerService;

public class DownloadPlayImageTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "DownloadImageTask";
	private Context context;
	private AudioPlayerService audioPlayerService;

	public DownloadPlayImageTask(AudioPlayerService audioPlayerService, Context context) {
		this.context = context;
		this.audioPlayerService = audioPlayerService;
	}
	
	@Override
	protected Boolean doInBackground(String... urls) {
		Log.i(TAG, "Start download image in background.");
		// Only urls[0] is read, so calling execute with no arguments throws here and any further
		// URLs are ignored.
		return WidgetUtils.downloadImage(audioPlayerService, urls[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean isDownloaded) {
		
		if (isDownloaded) {
			Log.i(TAG, "Successfuly downloaded image.");
			WidgetUI.updateWidget(audioPlayerService, context);
		} else {
			Log.w(TAG, "No image downloaded.");
			WidgetUI.resetWidget(audioPlayerService);
		}
		
	}
	
}
