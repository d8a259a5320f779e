/*
 * Stand-in for Twitter Kit's TwitterSession (a sign-in service, not served by the registries): a
 * signed-in user's token. No session is ever made here.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
