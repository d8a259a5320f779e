/*
 * Reads and writes app settings and playback state in the default SharedPreferences of a given
 * Context, using static methods that each open the preferences, read or edit one key, and return.
 * Getters fall back to a fixed default when a key is absent. A few getters derive their result:
 * the cache and sync directories are chosen from a stored location string, cache expiration is
 * parsed from a stored string, and the API selection is kept as an enum ordinal. Because keys are
 * read with typed getters, each key must always be written with the same type. setCurrentAPI
 * clears every other key, so values saved before it go back to their defaults.
 */
package com.galraro.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galraro.android.model.DataModel;

import java.io.File;
import java.util.Locale;

/*
 * -----------------------------------------------------------------------------
 * Collection of utility methods to access/store information 
 * stored in the default shared preferences. 
 * -----------------------------------------------------------------------------
 */
public class PreferenceUtils {

	public PreferenceUtils() {
	}
	/**
	 * Each constant's string is the key in the preferences file, so changing a string orphans data
	 * already saved under the old key.
	 */
	private static final String PREFERENCE_USE_3G							= "PREFERENCE_USE_3G";
	private static final String PREFERENCE_CACHE_ACCESS_ONLY				= "PREFERENCE_CACHE_ACCESS_ONLY";
	private static final String PREFERENCE_CACHE_LOCATION					= "PREFERENCE_CACHE_LOCATION";
	private static final String PREFERENCE_SYNC_LOCATION					= "PREFERENCE_SYNC_LOCATION";	
	private static final String PREFERENCE_CACHE_EXPIRATION					= "PREFERENCE_CACHE_EXPIRATION";
	private static final String PREFERENCE_LANGUAGE							= "PREFERENCE_LANGUAGE";
	/**
	 * The doubled P is part of both the constant and the stored key, so changing the string would
	 * make getCurrentAPI lose the saved selection and return the default.
	 */
	private static final String PPREFERENCE_API								= "PPREFERENCE_API";
	private static final String PREFERENCE_ONBOARDING_DISPLAY_STATUS		= "PREFERENCE_ONBOARDING_DISPLAY_STATUS";
	private static final String PREFERENCE_THUMBOR_URL						= "PREFERENCE_THUMBOR_URL";
	private static final String PREFERENCE_REFERRAL_BRANDING_ID				= "PREFERENCE_REFERRAL_BRANDING_ID";
	private static final String PREFERENCE_GRANT_URL						= "PREFERENCE_GRANT_URL";
	private static final String PREFERENCE_DEVICE_PWD						= "PREFERENCE_DEVICE_PWD";
	private static final String PREFERENCE_CREATED_STATIONS_COUNT			= "PREFERENCE_CREATED_STATIONS_COUNT";
	private static final String PREFERENCE_LIKE_COUNT						= "PREFERENCE_LIKE_COUNT";
	private static final String PREFERENCE_CURRENT_STATION_ID				= "PREFERENCE_CURRENT_STATION_ID";
	private static final String PREFERENCE_CURRENT_TRACK_INDEX				= "PREFERENCE_CURRENT_TRACK_INDEX";
	private static final String PREFERENCE_FIREBASE_TOKEN					= "PREFERENCE_FIREBASE_TOKEN";
	private static final String PREFERENCE_AD_INTERVAL_MINUTES				= "PREFERENCE_AD_INTERVAL_MINUTES";
	private static final String PREFERENCE_AD_FIRST_MINUTES					= "PREFERENCE_AD_FIRST_MINUTES";
	private static final String PREFERENCE_SKIPS_REMAINING					= "PREFERENCE_SKIPS_REMAINING";
	
	private static final String PREFERENCE_PLAY_START_DATE					= "PREFERENCE_PLAY_START_DATE";
	private static final String PREFERENCE_PLAYED_DURATION					= "PREFERENCE_PLAYED_DURATION";
	private static final String PREFERENCE_30SC_EVENT						= "PREFERENCE_30SC_EVENT";
	private static final String PREFERENCE_PASS_SPLASH_PAGE_EVENT			= "PREFERENCE_PASS_SPLASH_PAGE_EVENT";
	private static final String PREFERENCE_FULL_SONG_EVENT					= "PREFERENCE_FULL_SONG_EVENT";
	private static final String PREFERENCE_LAST_RECOMMENDED_VERSION			= "PREFERENCE_LAST_RECOMMENDED_VERSION";
	private static final String PREFERENCE_UTM_SOURCE						= "PREFERENCE_UTM_SOURCE";
	private static final String PREFERENCE_UTM_CAMPAIGN						= "PREFERENCE_UTM_CAMPAIGN";
  	private static final String PREFERENCE_REQUESTED_BATTERY_OPTIMIZATION	= "PREFERENCE_REQUESTED_BATTERY_OPTIMIZATION";
  	private static final String PREFERENCE_REQUESTED_LOCATION				= "PREFERENCE_REQUESTED_LOCATION";

	/**
	 * Retrieves the boolean value for {@code PREFERENCE_USE_3G}. Returns {@code TRUE} if no
	 * value is found.
     *
	 * @param context context of the caller.
	 * @return {@code TRUE} the user has preferred to use 3G to access the internet from an 3G
	 *         or EDGE network.
	 */
    public static boolean getUse3g(Context context) {
		// Defaults to true, so a fresh install allows mobile data until setUse3g stores false.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_USE_3G, true);
	}

	/**
	 * Set the boolean value for {@code PREFERENCE_USE_3G}.
     *
	 * @param context context of the caller.
	 * @param use3g {@code TRUE} if allowed to use 3G for accessing the internet in 3G/Edge networks.
	 */
	public static void setUse3g(Context context, boolean use3g) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(PREFERENCE_USE_3G, use3g);
	    // commit writes to disk synchronously and returns a success flag, which is ignored here.
	    // Unlike the apply calls in most setters, the value is persisted before this method
	    // returns.
	    editor.commit();		
	}	

	/**
	 * Retrieves the boolean value for {@code PREFERENCE_CACHE_ACCESS_ONLY}. Returns {@code FALSE} if no
	 * value is found.
     *
	 * @param context context of the caller.
	 * @return {@code TRUE} the user has preferred to read contents from the cache only.
	 */
	public static boolean getCacheAccessOnly(Context context) {
		// Defaults to false, so reads are not limited to the cache until a true value is stored.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_CACHE_ACCESS_ONLY, false);
	}

	/**
	 * Set the boolean value for {@code PREFERENCE_CACHE_ACCESS_ONLY}.
     *
	 * @param context context of the caller.
	 * @param useCacheOnly {@code TRUE} if allowed to only read from cache.
	 */
	public static void setCacheAccessOnly(Context context, boolean useCacheOnly) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(PREFERENCE_CACHE_ACCESS_ONLY, useCacheOnly);
	    editor.commit();		
	}

	public static File getPreferredSyncLocation(Context context) {
		// Only a case-insensitive "external" selects the external cache directory, and any other
		// stored string selects the internal one. Context.getExternalCacheDir returns null when
		// shared storage is unavailable, so this can return null.
		String sync_location = getPreferredLocation(context, PREFERENCE_SYNC_LOCATION);
		File sync_dir = ("external".equalsIgnoreCase(sync_location))? context.getExternalCacheDir() : context.getCacheDir();
		
		return sync_dir;
	}
	
	public static File getPreferredCacheLocation(Context context) {
		File cache_dir = null;
		// A null context yields a null directory instead of an exception. With a context, the
		// choice follows getPreferredSyncLocation: a stored "External" selects
		// getExternalCacheDir, and a stored "internal" selects getCacheDir.
		if (context != null) {
			String cache_location = getPreferredLocation(context, PREFERENCE_CACHE_LOCATION);
			cache_dir = ("external".equalsIgnoreCase(cache_location))? context.getExternalCacheDir() : context.getCacheDir();
		}
		return cache_dir;
	}	

	public static String getPreferredLocation(Context context, String storageLocation) {
		// Returns "external" both when Utils.isNull flags the key and when nothing is stored under
		// it, so the external cache is the default for both location keys.
		String location = "external";
		if (!Utils.isNull(storageLocation)) {
			location = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(storageLocation, "external");
		}
		return location;
	}

	public static Long getCacheExpiration(Context context) {
		// Starts from the default and replaces it only with a stored string that parses as a long.
		// For example, "86400000" yields 86,400,000 ms, while "1d" throws NumberFormatException,
		// which is swallowed so the default is kept. The key is read with getString, so it must be
		// stored as a String.
		long expirationMillis = getDefaultCacheExpiration(context);
		String cacheExpiration = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_CACHE_EXPIRATION, null);
		if (!Utils.isNull(cacheExpiration)) {
			try {
				expirationMillis = Long.parseLong(cacheExpiration);
			} catch (NumberFormatException e) {
			}
		}
		return expirationMillis;
	}
	
	public static long getDefaultCacheExpiration(Context context) {
		// The starting 30-day value, 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, is overwritten
		// by the parse below.
		long expirationMillis = 30L * 24 * 60 * 60 * 1000;
		try {
			// This parses to 31,536,000,000 ms, which is 365 days, and the literal always parses,
			// so the catch never runs.
			String defaultCacheExpiration = "31536000000";
			expirationMillis = Long.parseLong(defaultCacheExpiration);
		} catch (NumberFormatException e) {
		}
		return expirationMillis;
	}

	public static String getThumborImageURL(Context context) {
		// Returns null until setThumborImageURL has stored a value, so callers must handle null.
		String thumborImageURL = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_THUMBOR_URL, null);
		return thumborImageURL;
	}

	public static void setThumborImageURL(Context context, String url) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Passing null to putString removes the key, so the getter returns null again afterwards.
		editor.putString(PREFERENCE_THUMBOR_URL, url);
		// apply updates the in-memory copy at once and writes to disk in the background, so a
		// following get sees the new value even before the write finishes.
		editor.apply();
	}

	public static boolean isOnboardingDisplayed(Context context) {
		// Defaults to true, and setOnboardingDisplayStatus only ever writes false. This returns
		// true until that setter has run once and false from then on, unless setCurrentAPI clears
		// the key.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_ONBOARDING_DISPLAY_STATUS, true);
	}

	public static void setOnboardingDisplayStatus(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// The method takes no flag, and false is the only value it can store.
		editor.putBoolean(PREFERENCE_ONBOARDING_DISPLAY_STATUS, false);
		editor.apply();
	}
	
	public static String getReferralBrandingID(Context context) {
		// Returns null when no branding id has been saved.
		String brandingID = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_REFERRAL_BRANDING_ID, null);
		return brandingID;
	}

	public static void setReferralBrandingID(Context context, String brandingID) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_REFERRAL_BRANDING_ID, brandingID);
		editor.apply();
	}

	public static String getGrantURL(Context context) {
		// Returns null until setGrantURL stores a value.
		String grantURL = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_GRANT_URL, null);
		return grantURL;
	}

	public static void setGrantURL(Context context, String grantURL) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_GRANT_URL, grantURL);
		editor.apply();
	}
		
	public static String getAppLanguage(Context context) {
		// "en" survives only if reading the preferences throws, since otherwise the stored value
		// or the locale-based default replaces it.
		String language = "en";
		try {
			String defaultLanguage = "id";
			// The default depends on the system locale: a language code containing "en" gives
			// "en", so "en" gives "en" while "fr" gives "id". A stored value always wins over this
			// default.
			if (Locale.getDefault().getLanguage().toLowerCase().contains("en")) {
				defaultLanguage = "en";
			}
			language = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(PREFERENCE_LANGUAGE, defaultLanguage);
		} catch (Exception e) {
			// Any exception is printed and swallowed, leaving "en" as the result.
			e.printStackTrace();
		}
		return language;
	}
	
	public static void setAppLanguage(Context context, String language) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_LANGUAGE, language);
		editor.apply();
	}

	public static DataModel.API getCurrentAPI(Context context) {
		// The API choice is stored as an enum ordinal, so reordering DataModel.API changes which
		// API a saved number maps to.
		int defaultAPI = DataModel.DEFAULT_API.ordinal();
		int current = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PPREFERENCE_API, defaultAPI);
		// Maps the ordinal back by comparing it with three constants. Any other number, such as
		// one left over from a removed constant, returns DataModel.DEFAULT_API.
		if (current == DataModel.API.PRODUCTION.ordinal()) {
			return DataModel.API.PRODUCTION;
		} else if (current == DataModel.API.STAGING.ordinal()) {
			return DataModel.API.STAGING;
		} else if (current == DataModel.API.DEVELOPMENT.ordinal()) {
			return DataModel.API.DEVELOPMENT;
		} else {
			return DataModel.DEFAULT_API;
		}
	}

	public static void setCurrentAPI(Context context, DataModel.API value) {
		// Deletes the app database with the name given here before switching, so no local data
		// from the previous API remains.
		context.deleteDatabase("nadakita.db");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// clear removes every key in the default preferences, including language, tokens, counters
		// and event flags, so they all revert to their getters' defaults. The clear is committed
		// on its own before a fresh editor puts the ordinal, leaving the ordinal as the only key
		// afterwards.
		editor.clear();		
		editor.commit();

		editor = settings.edit();
		editor.putInt(PPREFERENCE_API, value.ordinal());
		editor.commit();
	}

	public static String getDevicePwd(Context context) {
		// Returns null when nothing is stored.
		String pwd = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_DEVICE_PWD, null);
		return pwd;
	}

	public static void setDevicePwd(Context context, String pwd) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_DEVICE_PWD, pwd);
		editor.apply();
	}

	public static int getCreatedStationsCount(Context context) {
		// Defaults to 0 when unset. setCreatedStationsCount overwrites rather than adds, so
		// callers must read, change and write the count themselves.
		int count = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_CREATED_STATIONS_COUNT, 0);
		return count;
	}

	public static void setCreatedStationsCount(Context context, int count) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_CREATED_STATIONS_COUNT, count);
		editor.apply();
	}

	public static int getLikeCount(Context context) {
		// Defaults to 0 when unset. The setter stores the given total rather than incrementing it.
		int count = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_LIKE_COUNT, 0);
		return count;
	}

	public static void setLikeCount(Context context, int count) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_LIKE_COUNT, count);
		editor.apply();
	}

	public static int getCurrentStationId(Context context) {
		// Returns 0 when no station has been saved, so a caller cannot tell "never set" apart from
		// a stored id of 0.
		int stationId = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_CURRENT_STATION_ID, 0);
		return stationId;
	}

	public static void setCurrentStationId(Context context, int stationId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_CURRENT_STATION_ID, stationId);
		editor.apply();
	}

	public static int getCurrentTrackIndex(Context context) {
		// Defaults to index 0 when unset or after setCurrentAPI clears the preferences.
		int index = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_CURRENT_TRACK_INDEX, 0);
		return index;
	}

	public static void setCurrentTrackIndex(Context context, int index) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_CURRENT_TRACK_INDEX, index);
		editor.apply();
	}
	
	public static String getFirebaseToken(Context context) {
		// Returns null until a token has been stored.
		String token = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_FIREBASE_TOKEN, null);
		return token;
	}

	public static void setFirebaseToken(Context context, String token) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_FIREBASE_TOKEN, token);
		editor.apply();
	}
	
	public static int getAdFirstMinutes(Context context) {
		// Defaults to 0 when unset. The setter stores whatever it is given, with no range check.
		int count = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_AD_FIRST_MINUTES, 0);
		return count;
	}

	public static void setAdFirstMinutes(Context context, int count) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_AD_FIRST_MINUTES, count);
		editor.apply();
	}
	
	public static int getAdIntervalMinutes(Context context) {
		// Defaults to 0 when unset, like the first-ad value.
		int count = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_AD_INTERVAL_MINUTES, 0);
		return count;
	}

	public static void setAdIntervalMinutes(Context context, int count) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_AD_INTERVAL_MINUTES, count);
		editor.apply();
	}
	
	public static int getSkipsRemaining(Context context) {
		// Defaults to 6, so a new install, or one cleared by setCurrentAPI, starts with 6. The
		// setter stores the value as given, including negative numbers.
		int value = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREFERENCE_SKIPS_REMAINING, 6);
		return value;
	}

	public static void setSkipsRemaining(Context context, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFERENCE_SKIPS_REMAINING, value);
		editor.apply();
	}
	
	public static long getPlayStartDate(Context context) {
		long time = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(PREFERENCE_PLAY_START_DATE, System.currentTimeMillis());
		return time;
	}

	public static void setPlayStartDate(Context context, long time) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(PREFERENCE_PLAY_START_DATE, time);
		editor.apply();
	}
	
	public static long getPlayedDuration(Context context) {
		long duration = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(PREFERENCE_PLAYED_DURATION, 0L);
		return duration;
	}

	public static void setPlayedDuration(Context context, long duration) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(PREFERENCE_PLAYED_DURATION, duration);
		editor.apply();
	}
	
	public static boolean is30scEventComplete(Context context) {
		// Returns false until set30scEventStatus stores true.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_30SC_EVENT, false);
	}

	public static void set30scEventStatus(Context context, boolean eventComplete) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCE_30SC_EVENT, eventComplete);
		editor.apply();
	}
	
	public static boolean isPassSplashPageEventComplete(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_PASS_SPLASH_PAGE_EVENT, false);
	}

	public static void setPassSplashPageStatus(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Only ever writes true, and no method here writes false for this key, so it stays true
		// until setCurrentAPI clears the preferences.
		editor.putBoolean(PREFERENCE_PASS_SPLASH_PAGE_EVENT, true);
		editor.apply();
	}
	
	public static boolean isFullSongEventComplete(Context context) {
		// Returns false until setFullSongEventStatus stores true.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_FULL_SONG_EVENT, false);
	}

	public static void setFullSongEventStatus(Context context, boolean eventComplete) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCE_FULL_SONG_EVENT, eventComplete);
		editor.apply();
	}
	
	public static void setLastRecommendedVersion(Context context, String version) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_LAST_RECOMMENDED_VERSION, version);
		editor.apply();
	}
	
	public static String getLastRecommendedVersion(Context context) {
		String version = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_LAST_RECOMMENDED_VERSION, null);
		return version;
	}
	
	public static void setUtmSource(Context context, String utmSource) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_UTM_SOURCE, utmSource);
		editor.apply();
	}
	
	public static String getUtmSource(Context context) {
		// Returns null when nothing is stored, and the same holds for the campaign getter below.
		String utmSource = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_UTM_SOURCE, null);
		return utmSource;
	}
	
	public static void setUtmCampaign(Context context, String utmCampaign) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_UTM_CAMPAIGN, utmCampaign);
		editor.apply();
	}
	
	public static String getUtmCampaign(Context context) {
		String utmCampaign = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_UTM_CAMPAIGN, null);
		return utmCampaign;
	}

	public static void setHasRequestedIgnoreBatteryOptimization(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Records only that the request was made, since true is the only value written.
		// getHasRequestedIgnoreBatteryOptimization returns false before this runs.
		editor.putBoolean(PREFERENCE_REQUESTED_BATTERY_OPTIMIZATION, true);
		editor.apply();
	}

	public static Boolean getHasRequestedIgnoreBatteryOptimization(Context context) {
		// getBoolean returns a primitive that is autoboxed, so the Boolean result is never null.
		Boolean hasRequestedPermission = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(PREFERENCE_REQUESTED_BATTERY_OPTIMIZATION, false);
		return hasRequestedPermission;
	}

	public static void setHasRequestedLocation(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Only true is written, so the flag can only be reset by clearing the preferences.
		editor.putBoolean(PREFERENCE_REQUESTED_LOCATION, true);
		editor.apply();
	}

	public static Boolean getHasRequestedLocation(Context context) {
		// The result is autoboxed from a primitive, so it is never null.
		Boolean hasRequestedPermission = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(PREFERENCE_REQUESTED_LOCATION, false);
		return hasRequestedPermission;
	}
}
