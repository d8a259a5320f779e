/*
 * Stand-in for Twitter Kit's Callback (a sign-in service, not served by the registries): the
 * answer to a sign-in attempt. The stand-ins below only ever report failure.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
