/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (a sign-in service, not served by the
 * registries): the app's consumer key and secret, which go nowhere here.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
