/* Stand-in for CleverTap's exception for a manifest without its account meta-data (see CleverTapAPI.java); nothing here throws it. */
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {
}
