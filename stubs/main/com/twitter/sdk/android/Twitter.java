/*
 * Stand-in for Twitter Kit's Twitter kit (a sign-in service, not served by the registries).
 * It only takes the app's consumer configuration; no sign-in is made here.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    public Twitter(TwitterAuthConfig authConfig) {
    }
}
