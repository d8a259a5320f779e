/*
 * Keeps one process-wide static copy of configuration strings taken from an ApplicationInterface,
 * which other utilities read through static getters without holding that object. The fields stay
 * null until setApplicationInterface has copied values in, so it must run before the getters are
 * relied on.
 */
package com.galraro.android.util;

import com.galraro.android.data.ApplicationInterface;

public class ApplicationInterfaceUtils {

    private static String handsetPackageName        = null;
    private static String startupActivityName       = null;
    private static String deviceUserId              = null;
    private static String intermentTag              = null;
    private static String streamsPath               = null;
    private static String gcmSenderId               = null;
    private static int    serverPort                = -1;
    private static String applicationId             = "3";

    /**
     * Dereferences ai, so it must not be null. A field is overwritten only when Utils.isNull is
     * false for the new value; otherwise the earlier value stays. Repeated calls therefore merge
     * rather than replace, and no call resets a field to null.
     */
    public static void setApplicationInterface(ApplicationInterface ai){

        if (!Utils.isNull(ai.getHandsetPackageName())){
            handsetPackageName      = new String(ai.getHandsetPackageName());
        }

        if (!Utils.isNull(ai.getStartupActivityName())){
            startupActivityName     = new String(ai.getStartupActivityName());
        }


        if (!Utils.isNull(ai.getDeviceUserId())){
            deviceUserId            = new String(ai.getDeviceUserId());
        }

        if (!Utils.isNull(ai.getIntermentTag())){
            intermentTag            = new String(ai.getIntermentTag());
        }

        if (!Utils.isNull(ai.getStreamsPath())){
            streamsPath             = new String(ai.getStreamsPath());
        }

        if (!Utils.isNull(ai.getGcmSenderId())){
            gcmSenderId = ai.getGcmSenderId();
        }

        if (!Utils.isNull(ai.getApplicationId())){
            applicationId = ai.getApplicationId();
        }
    }

    public static String getHandsetPackageName(){
        return handsetPackageName;
    }


    public static String getStartupActivityName(){
        return startupActivityName;
    }

    public static String getDeviceUserId(){
        return deviceUserId;
    }

    public static String getIntermentTag(){
        return intermentTag;
    }

    public static String getStreamsPath(){
        return streamsPath;
    }

    public static String getGcmSenderId() {
        return gcmSenderId;
    }

    /**
     * Returns the constant "3" on every call.
     */
    public static String getApplicationId(){
        return "3";
    }
}
