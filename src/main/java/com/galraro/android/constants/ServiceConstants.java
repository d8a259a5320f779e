/*
 * Fixed English text for audio failure messages and notification titles. Because these are literal
 * strings rather than resources, they do not change with the device locale.
 */
package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used for {@link android.app.Service} implementation
 **************************************************************************************************/
public class ServiceConstants {

    //region Audio Service messages
    /*********************************************************************************************/
    public final static String DRM_FAILURE = "DRM lock failed";
    public final static String STREAMING_FAILURE = "Streaming failed";
    //endregion Audio Service messages

    //region Notifications
    /*********************************************************************************************/
    public final static String NOTIFICATION_LABEL_PLAYING = "Now Playing";
    /**
     * The resumed label reads "Playing", which differs from the "Now Playing" title above; code
     * that compares titles must use the exact constant.
     */
    public final static String NOTIFICATION_LABEL_PAUSED = "Paused";
    public final static String NOTIFICATION_LABEL_RESUMED = "Playing";
    //endregion Notifications

}
