/*
 * Classifies the device as TV, tablet, small tablet or mini tablet using prefix or exact checks on
 * SystemInformation's device and model strings. TV and tablet checks also require a minimum pixel
 * size of the activity's default display.
 */
package com.galraro.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {

	public ScreenUtils() {
	}
	
	public static boolean isTV(Activity activity) {
		boolean isTV = false;
		
		if (SystemInformation.getDevice().startsWith("GT-B")){
			DisplayMetrics metrics = getScreenDimensions(activity);
			// Either orientation passes: 1776×1008 and 1008×1776 both return true, while 1776×1000
			// fails.
			isTV = metrics.widthPixels >= 1776 && metrics.heightPixels >= 1008 ||
				   metrics.widthPixels >= 1008 && metrics.heightPixels >= 1776;
		}
		return isTV;
	}
	
	public static boolean isTablet(Activity activity){
		boolean isTablet = false;
		
		if ((SystemInformation.getDevice().startsWith("GT-P") || SystemInformation.getModel().startsWith("GT-P") || SystemInformation.getDevice().startsWith("GT-N80") || SystemInformation.getModel().startsWith("GT-N80"))
			&& (!SystemInformation.getDevice().startsWith("GT-P1000") && !SystemInformation.getModel().startsWith("GT-P1000"))){
			DisplayMetrics metrics = getScreenDimensions(activity);
			isTablet = metrics.widthPixels >= 1232 && metrics.heightPixels >= 752 ||
					   metrics.widthPixels >= 752 && metrics.heightPixels >= 1232;
		}
		return isTablet;		
	}

	public static boolean isSmallTablet(Activity activity){
		// This is an exact match, so "GT-P3100X" returns false, unlike the prefix checks in
		// isMiniTablet.
		return SystemInformation.getModel().equals("GT-P3100");
	}
	
	public static boolean isMiniTablet(Activity activity){
		return (SystemInformation.getModel().startsWith("GT-N5110") || SystemInformation.getModel().startsWith("SM-T"));
	}

	public static DisplayMetrics getScreenDimensions(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
