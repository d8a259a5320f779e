package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used in the Activity layer
 **************************************************************************************************/
public class ActivityConstants {


    //region Result codes for child activities
    /*********************************************************************************************/
    public static final int SHOW_ONBOARDING_PAGE = 1; //result code to show onboarding page
    /**
     * Result codes must stay distinct from each other and from SHOW_ONBOARDING_PAGE, since callers
     * tell child results apart by value alone.
     */
    public static final int LOGIN = 503;
    public static final int HOME = 504;
    public static final int ACCOUNT = 532;

    //endregion Result codes for child activities
    //region Fonts
    /*********************************************************************************************/
    // Custom Font Names
    public static final String FONT_NAME = "tunedicons.ttf";
    public static final String NADAKITA_FONT_NAME = "nadakita.ttf";
    //endregion
    //region Parameters
    /*********************************************************************************************/
    //Parameters passed between activities
    public static final String PARAM_FRAGMENT_INDEX = "FRAGMENT_INDEX";
    /**
     * Intent extra keys; sender and receiver must use the same constant, so changing a value
     * breaks any extra already in flight.
     */
    public static final String PARAM_RADIO_STATION = "StationModel";
    public static final String PARAM_USER = "USER";
    public static final String PARAM_STOP_PLAYING = "STOP_PLAYBACK";
    public static final String PARAM_AUDIO_ACTION = "AUDIO_ACTION";
    public static final String REFRESH_RECENTLY_PLAYED = "REFRESH_RECENTLY_PLAYED";
    //endregion Parameters
    //region AutoUpdate (Nadakita)
    /*********************************************************************************************/
    // Auto-update parameters
    public static final String AUTO_UPDATE_APK_NAME = "Nadakita.apk";
    //endregion

    public static final long REFRESH_HOME_DURATION = 3_600_000; // 1 Hour
    /**
     * Gender strings are compared as exact text, including the space in "NOT SPECIFIED".
     */
    public static final String GENDER_MALE = "MALE";
    public static final String GENDER_FEMALE = "FEMALE";
    public static final String GENDER_NOT_SPECIFIED = "NOT SPECIFIED";

}
