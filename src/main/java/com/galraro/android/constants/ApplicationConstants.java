/*
 * Holds five public string constants whose values equal their own field names, so every side of an
 * exchange can share one key. Changing a value breaks any reader that still uses the old text.
 */
package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used throughout the Application
 **************************************************************************************************/
public class ApplicationConstants {

    public static final String PARAM_STAKKAR = "STAKKAR";
    public static final String PARAM_FEATURE_WEB_PAGE = "FEATURE_WEB_PAGE";
    public static final String PARAM_FEATURE_STATION = "FEATURE_STATION";
    public static final String PARAM_PLAY_STATION = "PLAY_STATION";
    public static final String PARAM_TRACK_HASH = "TRACK_HASH";

}
