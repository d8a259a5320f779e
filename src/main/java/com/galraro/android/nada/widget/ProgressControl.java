/*
 * A process-wide holder for three seek values: loaded amount, current progress and duration.
 * Static synchronized accessors make every read, write and increment take the class lock. All
 * three start at zero.
 */
package com.galraro.android.nada.widget;

public class ProgressControl {
	private static int seekLoaded = 0;
	public static synchronized int getSeekLoaded() { return seekLoaded; }
	public static synchronized void setSeekLoaded(int val) { seekLoaded = val; }
	
	private static int seekProgress = 0;
	public static synchronized int getSeekProgress() { return seekProgress; }
	public static synchronized void setSeekProgress(int val) { seekProgress = val; }
	/**
	 * One synchronized increment keeps concurrent increments from losing counts, which a separate
	 * get and set pair would not.
	 */
	public static synchronized void incrementSeekProgress() { seekProgress++; }
	
	private static int seekDuration = 0;
	public static synchronized int getSeekDuration() { return seekDuration; }
	public static synchronized void setSeekDuration(int val) { seekDuration = val; }
}
