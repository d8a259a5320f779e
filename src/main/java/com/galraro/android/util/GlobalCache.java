package com.galraro.android.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.galraro.android.data.BuildEnvironment;
import com.galraro.android.model.AdBannerSizesModel;
import com.galraro.android.model.UserProfileModel;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

/*
 * -----------------------------------------------------------------------------
 * Process-wide in-memory values shared by the activities, services and API
 * clients. Nothing here survives the process except the signed-in user, which
 * is read back from the database the first time it is asked for.
 * -----------------------------------------------------------------------------
 */
public class GlobalCache {

	/**
	 * Track hash of the radio play in progress; RadioHomeActivity sets it and AudioPlayerService
	 * sends it when asking for more tracks.
	 */
	public static String trackhash = null;

	/**
	 * Ad banner sizes from the metadata service; null until NadaSplashActivity has them.
	 */
	public static List<AdBannerSizesModel> adBannerSizesList = null;

	/**
	 * Meaningful only once currentUserLoaded is true.
	 */
	private static UserProfileModel currentUser = null;
	/**
	 * True once the user has been read from the database or set, so a missing user is not looked
	 * up again on every call.
	 */
	private static boolean currentUserLoaded = false;

	private static String routeURL = null;
	private static Tracker tracker = null;
	/**
	 * -1 until getServerPort picks a port.
	 */
	private static int serverPort = -1;

	public GlobalCache() {
	}

	/**
	 * Returns the signed-in user. The first call reads the user that DbModel.saveCurrentUser
	 * stored; null when there is none. If the database cannot be read yet, null is returned and
	 * the next call tries again.
	 */
	public static synchronized UserProfileModel getCurrentUser() {
		if (!currentUserLoaded) {
			try {
				currentUser = UserProfileModel.currentUser();
				// Set only after the read succeeds; a null result still counts as loaded, so a
				// signed-out user is not looked up again.
				currentUserLoaded = true;
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
		return currentUser;
	}

	/**
	 * Replaces the in-memory user only; callers save it with DbModel.saveCurrentUser. Setting
	 * null signs the user out for this process without reading the database again.
	 */
	public static synchronized void setCurrentUser(UserProfileModel user) {
		currentUser = user;
		currentUserLoaded = true;
	}

	/**
	 * Deep-link or notification route waiting to be opened; RadioHomeActivity opens it and
	 * clears it with setRouteURL(null).
	 */
	public static synchronized String getRouteURL() {
		return routeURL;
	}

	public static synchronized void setRouteURL(String url) {
		routeURL = url;
	}

	/**
	 * Returns the analytics tracker that Nada.onCreate set; the context is not needed because
	 * the application always sets it before any component runs.
	 */
	public static synchronized Tracker getTracker(Context context) {
		return tracker;
	}

	public static synchronized void setTracker(Tracker analyticsTracker) {
		tracker = analyticsTracker;
	}

	/**
	 * Port of the local stream server on 127.0.0.1. The first call picks the first free port from
	 * 8081 up (TunedUtils.getAvailablePort) and the same port is returned for the rest of the
	 * process, so the server and the playback URLs always agree.
	 */
	public static synchronized int getServerPort() {
		// Zero or below means no port has been picked yet. The check and the pick run under the
		// class lock, so concurrent first calls get the same port.
		if (serverPort <= 0) {
			serverPort = TunedUtils.getAvailablePort();
		}
		return serverPort;
	}

	/**
	 * The store id sent in the StoreId header: the group id of the build environment.
	 */
	public static String getStoreId() {
		return BuildEnvironment.GROUP_ID;
	}

	/**
	 * Initialises the Facebook SDK once for the application. A missing Facebook app id makes the
	 * SDK throw; that is logged and the app carries on without Facebook.
	 */
	public static void initialiseFacebook(Context context) {
		try {
			// Makes repeated calls from several activities do nothing after the first.
			if (!FacebookSdk.isInitialized()) {
				// The application context is passed, so the SDK holds no activity.
				FacebookSdk.sdkInitialize(context.getApplicationContext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
}
