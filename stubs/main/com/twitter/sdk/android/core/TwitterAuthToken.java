/*
 * Stand-in for Twitter Kit's TwitterAuthToken (a sign-in service, not served by the registries):
 * the OAuth token and secret of a signed-in user.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
