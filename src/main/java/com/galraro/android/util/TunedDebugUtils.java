/*
 * Logs the stages of a background task to both logcat and a tab-separated file named debug_log.txt
 * in the preferred cache directory. The int overload turns a stage code into a label and passes it
 * to the String overload, which writes it to both places.
 */
package com.galraro.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;

public class TunedDebugUtils {

	public static final int START = 0;
	public static final int START_TASK = 1;
	public static final int END_TASK = 2;
	public static final int END = 3;

	public static final boolean DEBUG_TASKS = true;

	/**
	 * Only 0, 1 and 2 get their own labels; any other value, END included, is logged as
	 * "onPostExecute()".
	 */
	public static void log(Context context, String tag, int taskStage) {

		String stageStr = "";

		if (taskStage == START) {
			stageStr = "onPreExecute()";
		} else if (taskStage == START_TASK) {
			stageStr = "doInBackground() [START]";
		} else if (taskStage == END_TASK) {
			stageStr = "doInBackground() [END]";
		} else {
			stageStr = "onPostExecute()";
		}

		log(context, tag, stageStr);
	}

	public static void log(Context context, String tag, String method) {

		Log.i(tag, method);

		logFile(context, tag, method);
	}

	@SuppressLint("DefaultLocale")
	private static void logFile(Context context, String tag, String method) {

		try {

			long time = System.currentTimeMillis();
			// Each line is the epoch time in milliseconds, the tag and the label, separated by
			// tabs and ended with a newline.
			String log = String.format("%1$d\t%2$s\t%3$s\n", time, tag, method);

			// Passes true to append to the log file, and every exception is ignored, so logging
			// cannot stop the caller.
			FileUtils.writeBytesToFile(log.getBytes(), PreferenceUtils.getPreferredCacheLocation(context).getAbsolutePath()
					+ File.separator + "debug_log.txt", true);
		} catch (Exception e) {
		}
	}
}
