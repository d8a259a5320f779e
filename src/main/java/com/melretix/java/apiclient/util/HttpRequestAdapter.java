package com.melretix.java.apiclient.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Presents an OkHttp Request as a signpost HttpRequest, so the OAuth consumer can read it and add
 * its signature. OkHttp requests cannot be changed, so each change builds a new request; unwrap()
 * returns the signed one.
 */
public class HttpRequestAdapter implements HttpRequest {

    private Request request;

    public HttpRequestAdapter(final Request request) {
        this.request = request;
    }

    @Override
    public String getMethod() {
        return request.method();
    }

    @Override
    public String getRequestUrl() {
        return request.url().toString();
    }

    @Override
    public void setRequestUrl(final String url) {
        // OkHttp requests cannot be changed, so this builds a new one. unwrap() returns only the
        // latest one.
        request = request.newBuilder().url(url).build();
    }

    @Override
    public void setHeader(final String name, final String value) {
        // header() replaces every earlier value of this name rather than adding a second one.
        request = request.newBuilder().header(name, value).build();
    }

    @Override
    public String getHeader(final String name) {
        return request.header(name);
    }

    @Override
    public Map<String, String> getAllHeaders() {
        // A header sent more than once keeps its last value.
        Map<String, String> headers = new HashMap<>();
        for (String name : request.headers().names()) {
            headers.put(name, request.header(name));
        }
        return headers;
    }

    @Override
    public InputStream getMessagePayload() throws IOException {
        // A request with no body gives null. An empty body gives an empty stream.
        RequestBody body = request.body();
        if (body == null) {
            return null;
        }

        // The whole body is copied into memory. The request itself is left as it is, so it can
        // still be sent.
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return new ByteArrayInputStream(buffer.readByteArray());
    }

    @Override
    public String getContentType() {
        RequestBody body = request.body();
        MediaType contentType = body != null ? body.contentType() : null;
        // This is null both when there is no body and when the body has no media type.
        return contentType != null ? contentType.toString() : null;
    }

    @Override
    public Object unwrap() {
        return request;
    }
}
