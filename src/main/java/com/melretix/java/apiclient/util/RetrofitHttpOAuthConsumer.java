/*
 * Signpost OAuth consumer for OkHttp requests: wrap accepts only okhttp3.Request objects, throwing
 * IllegalArgumentException for anything else, and adapts them through HttpRequestAdapter so the
 * signpost base class can sign them.
 */
package com.melretix.java.apiclient.util;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

import okhttp3.Request;

public class RetrofitHttpOAuthConsumer extends AbstractOAuthConsumer {

    public RetrofitHttpOAuthConsumer(final String consumerKey, final String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(final Object request) {
        if(!(request instanceof Request)) {
            throw new IllegalArgumentException(
                    "Request must be of type: " + Request.class.getCanonicalName());
        }

        return new HttpRequestAdapter((Request)request);
    }
}
