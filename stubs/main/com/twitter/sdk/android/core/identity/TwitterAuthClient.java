/*
 * Stand-in for Twitter Kit's TwitterAuthClient (a sign-in service, not served by the registries).
 * There is no sign-in service here, so every attempt is answered with failure at once.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    static final String NOT_AVAILABLE = "Twitter sign-in is not available.";

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException(NOT_AVAILABLE));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
