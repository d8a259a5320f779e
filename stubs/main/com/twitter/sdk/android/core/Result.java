/*
 * Stand-in for Twitter Kit's Result (a sign-in service, not served by the registries): the value
 * a successful call hands to its Callback.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
