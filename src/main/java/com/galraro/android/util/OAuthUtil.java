package com.galraro.android.util;

import android.content.Context;
import android.util.Log;

import com.galraro.android.model.AccessTokenModel;

import okhttp3.ResponseBody;
import okio.BufferedSource;

/*
 * -----------------------------------------------------------------------------
 * Holds the OAuth token the services API sends with every request, and logs
 * failed API calls.
 * -----------------------------------------------------------------------------
 */
public class OAuthUtil {

	private static final String TAG = "OAuthUtil";

	/**
	 * In memory only: the app signs in again (password grant or social login) in each process.
	 */
	private static AccessTokenModel accessTokenModel = null;

	public OAuthUtil() {
	}

	/**
	 * The current token, or null when signed out; ServicesAPI then sends no Authorization header.
	 */
	public static synchronized AccessTokenModel getAccessTokenModel() {
		return accessTokenModel;
	}

	public static synchronized void setAccessTokenModel(AccessTokenModel model) {
		accessTokenModel = model;
	}

	/**
	 * The refresh token of the current access token, or null when there is no token or it came
	 * without one; ServicesAPI then signs in again instead of refreshing.
	 */
	public static synchronized String getRefreshToken(Context context) {
		// The context is not read.
		return (accessTokenModel != null) ? accessTokenModel.getRefreshToken() : null;
	}

	/**
	 * Logs a failed call, e.g. ("getStationTracks", "onFailure", t).
	 */
	public static void sendErrorLog(String tag, String message, Throwable throwable) {
		// The throwable's stack trace is written with the log entry.
		Log.e(TAG, tag + " " + message, throwable);
	}

	/**
	 * Logs the error body of a response. Callers pass response.errorBody() after every response,
	 * so a null body (a successful call) logs nothing. The text is read from a copy of the
	 * buffered body, so a callback can still read the body itself afterwards.
	 */
	public static void sendErrorLog(String tag, String message, ResponseBody errorBody) {
		if (errorBody != null) {
			String body;
			try {
				BufferedSource source = errorBody.source();
				// Buffers the whole body so the clone holds all of it; a large error body is held
				// in memory in full.
				source.request(Long.MAX_VALUE);
				// Reading the clone leaves the original buffer unread, so the body can still be
				// read afterwards.
				body = source.buffer().clone().readUtf8();
			} catch (Exception e) {
				// A failed read still logs the call, with the exception message in place of the
				// body.
				body = "(error body could not be read: " + e.getMessage() + ")";
			}
			Log.e(TAG, tag + " " + message + ": " + body);
		}
	}
}
