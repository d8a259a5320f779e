/*
 * Gathers device, build, storage, package and locale facts from Android platform APIs through
 * static queries that keep no state. getModel feeds both getDeviceUniqueId and ScreenUtils's model
 * checks. The storage methods give bytes by multiplying StatFs block counts by block size.
 */
package com.galraro.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/*
 * -----------------------------------------------------------------------------
 * Collection of utility methods that query current system settings. 
 * -----------------------------------------------------------------------------
 */
public class SystemInformation {
	
	public SystemInformation() {
	}
		
	public static String getProduct() {
		return Build.PRODUCT;
	}
	
	public static String getDevice() {
		// Returns a fixed string rather than a value read from Build.
		return "Android";
	}
	
	public static String getModel() {
		String model = null;
		try {
			// Encodes the model as UTF-8 URL text, so spaces become "+" and most other
			// non-alphanumerics become %XX escapes; for example, "Model A1" becomes "Model+A1".
			// Prefix checks on this value compare against the encoded form. The raw model is
			// returned only if encoding throws.
			model = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			model = Build.MODEL;
		}
		return model;
	}	
	
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, for example on devices without telephony.
        return telephonyManager.getDeviceId();
	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = null;
		// An absent or blank address yields null rather than an empty string.
		if (wifiInfo != null && wifiInfo.getMacAddress() != null && wifiInfo.getMacAddress().trim().length() > 0) {
			macAddress = wifiInfo.getMacAddress();
		}
		return macAddress;
	}
	
	public static String getDeviceUniqueId(Context context) {
		// Falls back to the MAC address when Utils.isNull flags the telephony id, then appends the
		// model. If both ids are null, Java string concatenation yields the text "null" followed
		// by the model.
		String device_id = getIMEI(context);
		if (Utils.isNull(device_id)) {
			device_id = getMacAddress(context);
		}

		return device_id + getModel();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static long availableStorage(File directory){
		long AvailableSpace = 0;
		
		if (directory != null) {
			StatFs fsStatus = new StatFs(directory.getAbsolutePath());
			long availableBlocks = fsStatus.getAvailableBlocks();
			long blockSize = fsStatus.getBlockSize();
			// Both factors are long, so the product does not overflow int: 1,000,000 blocks ×
			// 4,096 bytes = 4,096,000,000 bytes. A null directory returns 0.
			AvailableSpace = availableBlocks * blockSize;
		}	
		return AvailableSpace;
	}
	
	public static long availableSDStorage(Context context) {
		long AvailableSpace = 0;
		
		// Measures the file system holding the internal cache directory from getCacheDir.
		File cacheDir = context.getCacheDir();
		if (cacheDir != null) {
			StatFs fsStatus = new StatFs(cacheDir.getAbsolutePath());
			long availableBlocks = fsStatus.getAvailableBlocks();
			long blockSize = fsStatus.getBlockSize();
			AvailableSpace = availableBlocks * blockSize;
		}	
		return AvailableSpace;
	}
	
	public static long totalSDStorage(Context context) {
		long TotalSpace = 0;
		
		File cacheDir = context.getCacheDir();
		if (cacheDir != null) {
			StatFs fsStatus = new StatFs(cacheDir.getAbsolutePath());
			// Total capacity multiplies the full block count, not the available blocks, by the
			// block size.
			long blockCount = fsStatus.getBlockCount();
			long blockSize = fsStatus.getBlockSize();
			TotalSpace = blockCount * blockSize;
		}
		return TotalSpace;
	}
	
	public static long availableDeviceStorage(Context context) {
		long AvailableSpace = 0;
		
		// Also measured on the file system of the internal cache directory.
		File directory = context.getCacheDir();
		if (directory != null) {
			StatFs fsStatus = new StatFs(directory.getAbsolutePath());
			long availableBlocks = fsStatus.getAvailableBlocks();
			long blockSize = fsStatus.getBlockSize();
			AvailableSpace = availableBlocks * blockSize;
		}	
		return AvailableSpace;
	}
	
	public static long totalDeviceStorage(Context context) {
		long TotalSpace = 0;
		
		File directory = context.getCacheDir();
		if (directory != null) {
			StatFs fsStatus = new StatFs(directory.getAbsolutePath());
			long blockCount = fsStatus.getBlockCount();
			long blockSize = fsStatus.getBlockSize();
			TotalSpace = blockCount * blockSize;
		}
		return TotalSpace;
	}
	
	public static String getVersionName(Context context) {
    	String version = null;
    	try {
    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
    		// Returns null if the package lookup fails, and the exception is only printed.
    		version = pinfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return version;
	}

	public static int getVersionNumber(Context context) {
    	int version_code = 0;
    	try {
    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
    		// Returns 0 if the package lookup fails.
    		version_code = pinfo.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return version_code;
	}
	
	public static boolean isRunning(Context context, String className) {
	    boolean isRunning = false;
	    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every task the platform will report. Each task's base
	    // activity class name must equal className exactly, and the loop stops at the first match.
	    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
	    for (ActivityManager.RunningTaskInfo task : tasks) {
	        if (task.baseActivity.getClassName().equals(className))
	        {
	            isRunning = true;
	            break;
	        }
	    }
	    return isRunning;
	 }
	
	public static String getManufacturer() {
		final String EVERCOSS = "evercoss";
		String manufacturer = Build.MANUFACTURER;
		String brand = Build.BRAND;
		// If either the manufacturer or the brand contains the lowercase name held in EVERCOSS,
		// the uppercase form of that name is returned; otherwise the raw manufacturer is returned.
		// Both results pass through Utils.encodeXml.
		return (manufacturer.toLowerCase().contains(EVERCOSS) || brand.toLowerCase().contains(EVERCOSS))? Utils.encodeXml(EVERCOSS.toUpperCase()) : Utils.encodeXml(manufacturer);
	}
	
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String getCountry(Context context) {
		// Uses the resource configuration's locale, which can differ from the Locale.getDefault
		// used by getLanguage.
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String getDeviceCarrier(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name can be empty when the device is not registered on a network.
		return manager.getNetworkOperatorName();
	}	
}
