package com.melretix.java.apiclient.util;

public final class DeskClientUtils {

    private DeskClientUtils() {
        // Non-instantiable utility class.
    }

    public static String oAuthRequestUrl(final String hostname) {
        return buildUrl(hostname, "/oauth/request_token");
    }

    public static String oAuthAccessUrl(final String hostname) {
        return buildUrl(hostname, "/oauth/access_token");
    }

    public static String oAuthAuthorizeUrl(final String hostname) {
        return buildUrl(hostname, "/oauth/authorize");
    }

    /**
     * The path is appended as given, so it must begin with "/"; the hostname must carry no scheme,
     * or the result gets a second one.
     */
    public static String buildUrl(final String hostname, final String path) {
        return buildBaseUrl(hostname) + path;
    }

    private static String buildBaseUrl(final String hostname) {
        return "https://" + hostname;
    }
}
