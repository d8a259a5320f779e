/*
 * Stand-in for CleverTap's notification info (see CleverTapAPI): whether a push payload is one of
 * CleverTap's (it carries CleverTap's "wzrk_pn" mark).
 */
package com.clevertap.android.sdk;

public final class NotificationInfo {

    public final boolean fromCleverTap;
    public final boolean shouldRender;

    NotificationInfo(boolean fromCleverTap, boolean shouldRender) {
        this.fromCleverTap = fromCleverTap;
        this.shouldRender = shouldRender;
    }
}
