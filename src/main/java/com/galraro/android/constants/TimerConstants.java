package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used for timer-related objects
 **************************************************************************************************/
public class TimerConstants {

    //Authorization
    public static final long AUTHORISATION_DELAY = 86400000L; // milliseconds 86,400,000 ms == 24 hours
    /**
     * 86,400,000 ms is 24 hours; the first check waits one day and then repeats daily.
     */
    public static final long AUTHORISATION_INTERVAL = 86400000L; // milliseconds 86,400,000 ms == 24 hours

}
