/*
 * Stand-in for Twitter Kit's TwitterException (a sign-in service, not served by the registries):
 * why a sign-in attempt failed.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
