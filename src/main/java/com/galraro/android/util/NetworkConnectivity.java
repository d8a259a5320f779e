package com.galraro.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/*
 * -----------------------------------------------------------------------------
 * Answers whether the device is online and whether the current connection
 * may be used for streaming. Every answer is read fresh from the system
 * services, so the single instance never holds stale state.
 * -----------------------------------------------------------------------------
 */
public class NetworkConnectivity {

	/**
	 * Created by the first getInstance call; contexts passed to later calls are ignored.
	 */
	private static NetworkConnectivity instance = null;

	/**
	 * The application context, so holding the instance never keeps an activity alive.
	 */
	private final Context context;

	private NetworkConnectivity(Context context) {
		Context applicationContext = context.getApplicationContext();
		// Falls back to the given context when it returns no application context.
		this.context = (applicationContext != null) ? applicationContext : context;
	}

	public static synchronized NetworkConnectivity getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkConnectivity(context);
		}
		return instance;
	}

	/**
	 * True when there is an active network that is connected.
	 */
	public boolean isConnected() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True when connected and the connection may stream: any non-mobile connection (Wi-Fi,
	 * Ethernet and the like) always may, a mobile connection only while the user allows mobile
	 * data (PreferenceUtils.getUse3g).
	 */
	public boolean canStream() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return false;
		}
		// Connection types that isMobileType does not list, such as Wi-Fi, stream whatever the
		// preference says.
		return !isMobileType(networkInfo.getType()) || PreferenceUtils.getUse3g(context);
	}

	/**
	 * True when the device has a mobile data network that is available, connected or not.
	 */
	public boolean isMobileNetworkAvailable() {
		ConnectivityManager connectivityManager = getConnectivityManager();
		if (connectivityManager == null) {
			return false;
		}
		// Null on devices that do not support the mobile network type, which counts as
		// unavailable.
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobileInfo != null && mobileInfo.isAvailable();
	}

	public boolean isInAirplaneMode() {
		// From API 17 (JELLY_BEAN_MR1) the airplane setting is read from Settings.Global, before
		// that from Settings.System. An unset value defaults to 0, meaning off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * One of the TelephonyManager.SIM_STATE_* values; SIM_STATE_UNKNOWN when the device has no
	 * telephony service.
	 */
	public int getSimState() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return TelephonyManager.SIM_STATE_UNKNOWN;
		}
		return telephonyManager.getSimState();
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager = getConnectivityManager();
		return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
	}

	private static boolean isMobileType(int type) {
		// Tethering (DUN), MMS, SUPL and high-priority mobile connections also count as mobile, so
		// they need the mobile-data preference too.
		return type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_MOBILE_DUN
				|| type == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| type == ConnectivityManager.TYPE_MOBILE_MMS
				|| type == ConnectivityManager.TYPE_MOBILE_SUPL;
	}
}
