/*
 * Holds eight case-sensitive string labels whose values differ from their field names. For
 * example, THIRTY_SC_LISTENING is "30sc_listening", so search by value when matching stored or
 * logged text.
 */
package com.galraro.android.constants;

public class AppsFlyerConstants {

    public static final String ADS = "Ads";
    public static final String ADS_INTERSTITIAL = "Ads_Interstitial";
    public static final String ADS_BANNER = "Ads_Banner";
    public static final String PASS_SPLASH_PAGE = "Pass_Splash_Page";
    public static final String THIRTY_SC_LISTENING = "30sc_listening";
    public static final String TWENTY_MN_LISTENING = "20mn_listening";
    public static final String FIRST_FULL_SONG = "First_Full_Song";
    public static final String FULL_SONGS = "Full_Songs";

}
