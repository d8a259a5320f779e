/*
 * Stand-in for CleverTap's API (an engagement and push SDK; the served versions need AndroidX).
 * It makes the notification channel it is asked for and takes a debug level without use;
 * nothing is recorded or sent (a notification's click event included), and its own pushes are
 * recognised but not shown.
 */
package com.clevertap.android.sdk;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

public class CleverTapAPI {

    public enum LogLevel { OFF, INFO, DEBUG }

    private static CleverTapAPI defaultInstance;

    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (defaultInstance == null) defaultInstance = new CleverTapAPI();
        return defaultInstance;
    }

    public void pushNotificationClickedEvent(android.os.Bundle extras) {
    }

    public static NotificationInfo getNotificationInfo(android.os.Bundle extras) {
        boolean fromCleverTap = extras != null && extras.containsKey("wzrk_pn");
        return new NotificationInfo(fromCleverTap, fromCleverTap && extras.containsKey("nm"));
    }

    public static void createNotification(Context context, android.os.Bundle extras) {
    }

    public static void setDebugLevel(LogLevel level) {
    }

    /**
     * This has no check of the API level: NotificationChannel does not exist below 26. CleverTap
     * makes no channel there instead.
     */
    @TargetApi(26)
    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(showBadge);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
