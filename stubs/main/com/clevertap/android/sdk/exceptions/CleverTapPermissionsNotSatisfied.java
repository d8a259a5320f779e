/* Stand-in for CleverTap's exception for a manifest without the permissions it needs (see CleverTapAPI.java); nothing here throws it. */
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
}
