package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used for creating and managing {@link android.app.Notification}'s
 **************************************************************************************************/
public class NotificationConstants {
    //region Audio Service
    /*********************************************************************************************/
    //Notification ID for the AudioService
    public final static int NOTIFICATION_AUDIO_SERVICE_ID = 1;
    //endregion
    //region GCM Service
    /*********************************************************************************************/
    //Notification ID for the GCM Service
    public static final int NOTIFICATION_GCM_SERVICE_ID = 5;
    //endregion
}
