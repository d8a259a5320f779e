/*
 * Performs an HTTP or HTTPS GET that asks for XML and returns the response body stream on status
 * 200. It returns null on any other status or error, and errors are logged. The caller owns the
 * returned stream and must close it.
 */
package com.galraro.android.delegate;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpDelegate {

	public static InputStream get(String url) {
		InputStream in = null;
		try {
			URL sUrl = new URL(url);
			URLConnection conn = sUrl.openConnection();
			HttpURLConnection httpConn;

			// Both branches end up as HttpURLConnection, because HttpsURLConnection is a subclass
			// of it.
			if (url.startsWith("https", 0)) {
				httpConn = (HttpsURLConnection) conn;
			} else {
				httpConn = (HttpURLConnection) conn;
			}

			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("ACCEPT", "text/xml");
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception e) {
			Log.e("HD", e.getMessage());
		}
		return in;
	}
}
