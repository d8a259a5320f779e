/*
 * Names the SharedPreferences keys the app reads and writes, grouped by feature, plus two defaults
 * for the cache settings. Each value is the stored key text, so renaming a constant is harmless,
 * but editing its string strands any value already saved under the old key. Several values differ
 * from their field names: PREFERENCE_KEY_USE_3G is stored as "PREFERENCE_USE_3G" and
 * PREFERENCE_CURRENT_TRACK_IDS as "PREFERENCE_CURRENT_TRACK_IDS_1". DEFAULT_CACHE_EXPIRATION is
 * milliseconds kept as a string: 365 × 86,400,000 = 31,536,000,000, which is beyond int range, so
 * parse it as a long.
 */
package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used for {@link android.content.SharedPreferences} usage in the Application
 **************************************************************************************************/
public class PreferenceConstants {

    //region Caching
    /*********************************************************************************************/
    //Default values
    public static final String DEFAULT_CACHE_EXPIRATION = "31536000000"; //1 year expiration
    /**
     * Default text for the cache location key below; any comparison against it must match this
     * exact lowercase string.
     */
    public static final String DEFAULT_STORAGE_LOCATION = "external";
    //Preferences
    public static final String PREFERENCE_KEY_CACHE_EXPIRATION = "PREFERENCE_CACHE_EXPIRATION";
    public static final String PREFERENCE_KEY_CACHE_LOCATION = "PREFERENCE_CACHE_LOCATION";
    public static final String PREFERENCE_KEY_CACHE_ACCESS_ONLY = "PREFERENCE_CACHE_ACCESS_ONLY";
    //endregion

    //region Location
    /*********************************************************************************************/
    public static final String PREFERENCE_KEY_SYNC_LOCATION = "PREFERENCE_SYNC_LOCATION";
    /**
     * Kept under its own key, apart from PREFERENCE_SYNC_LOCATION above, so the requested state
     * and the sync setting are stored and cleared independently.
     */
    public static final String PREFERENCE_REQUESTED_LOCATION = "PREFERENCE_REQUESTED_LOCATION";
    //endregion

    //region API
    /*********************************************************************************************/
    //Endpoint
    public static final String PREFERENCE_API = "PPREFERENCE_API";
    public static final String PREFERENCE_LANGUAGE = "PREFERENCE_LANGUAGE";

    //endregion

    //region Servers
    /*********************************************************************************************/
    public static final String PREFERENCE_THUMBOR_URL = "PREFERENCE_THUMBOR_URL";
    /**
     * These server URL keys are separate entries from the URLs built into BuildEnvironment, so a
     * stored URL and the enum's built-in one are two distinct sources.
     */
    public static final String PREFERENCE_GRANT_URL = "PREFERENCE_GRANT_URL";

    //endregion

    //region Authentication
    /*********************************************************************************************/
    //Preferences
    public static final String PREFERENCE_DEVICE_PWD = "PREFERENCE_DEVICE_PWD";
    //endregion

    //region Firebase / GCM
    /*********************************************************************************************/
    public static final String PREFERENCE_FIREBASE_TOKEN = "PREFERENCE_FIREBASE_TOKEN";
    //endregion

    //region Audio
    /*********************************************************************************************/
    public static final String PREFERENCE_KEY_USE_3G = "PREFERENCE_USE_3G";
    /**
     * The station id, track id list, track index and played duration keys are separate entries.
     * Writing only some of them leaves the others holding their earlier values.
     */
    public static final String PREFERENCE_CURRENT_STATION_ID = "PREFERENCE_CURRENT_STATION_ID";
    public static final String PREFERENCE_CURRENT_TRACK_IDS = "PREFERENCE_CURRENT_TRACK_IDS_1";
    public static final String PREFERENCE_CURRENT_TRACK_INDEX = "PREFERENCE_CURRENT_TRACK_INDEX";
    public static final String PREFERENCE_PLAYED_DURATION = "PREFERENCE_PLAYED_DURATION";
    /**
     * The UTM source, campaign and referral branding keys sit in the audio group but are
     * independent entries with their own key text.
     */
    public static final String PREFERENCE_UTM_SOURCE = "PREFERENCE_UTM_SOURCE";
    public static final String PREFERENCE_UTM_CAMPAIGN = "PREFERENCE_UTM_CAMPAIGN";
    public static final String PREFERENCE_REFERRAL_BRANDING_ID = "PREFERENCE_REFERRAL_BRANDING_ID";
    public static final String PREFERENCE_SKIPS_REMAINING = "PREFERENCE_SKIPS_REMAINING";
    //endregion

    // Server Configurations
    /*********************************************************************************************/
    public static final String PREFERENCE_LAST_RECOMMENDED_VERSION = "PREFERENCE_LAST_RECOMMENDED_VERSION";

    //Onboarding Page Preferences
    public static final String PREFERENCE_ONBOARDING_DISPLAY_STATUS = "PREFERENCE_ONBOARDING_DISPLAY_STATUS";


    // Ad Server Configurations
    /*********************************************************************************************/
    public static final String PREFERENCE_AD_FIRST_MINUTES = "PREFERENCE_AD_FIRST_MINUTES";
    /**
     * The first-minutes and interval-minutes keys carry minutes by their names, unlike the
     * millisecond values used in ActivityConstants and TimerConstants.
     */
    public static final String PREFERENCE_AD_INTERVAL_MINUTES = "PREFERENCE_AD_INTERVAL_MINUTES";
    public static final String PREFERENCE_CREATED_STATIONS_COUNT = "PREFERENCE_CREATED_STATIONS_COUNT";
    public static final String PREFERENCE_LIKE_COUNT = "PREFERENCE_LIKE_COUNT";

    // Ad Listening clock
    /*********************************************************************************************/
    public static final String PREFERENCE_PLAY_START_DATE = "PREFERENCE_PLAY_START_DATE";
    /**
     * These three key names mirror the labels THIRTY_SC_LISTENING, FIRST_FULL_SONG and
     * PASS_SPLASH_PAGE in AppsFlyerConstants.
     */
    public static final String PREFERENCE_30SC_EVENT = "PREFERENCE_30SC_EVENT";
    public static final String PREFERENCE_FULL_SONG_EVENT = "PREFERENCE_FULL_SONG_EVENT";
    public static final String PREFERENCE_PASS_SPLASH_PAGE_EVENT = "PREFERENCE_PASS_SPLASH_PAGE_EVENT";

    // Battery Optimization
    /*********************************************************************************************/
    public static final String PREFERENCE_REQUESTED_BATTERY_OPTIMIZATION = "PREFERENCE_REQUESTED_BATTERY_OPTIMIZATION";
}
