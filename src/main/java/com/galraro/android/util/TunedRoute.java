/*
 * Pairs a route URL pattern with the runnable to post when it matches; both are set only in the
 * constructor.
 */
package com.galraro.android.util;

public class TunedRoute {
	private TunedRouteRunnable mRouteRunnable;
	private String mRouteURL;

	public TunedRoute(String url, TunedRouteRunnable runnable) {
		mRouteURL = url;
		mRouteRunnable = runnable;
	}
	
	public TunedRouteRunnable getRouteRunnable() {
		return mRouteRunnable;
	}

	public String getRouteURL() {
		return mRouteURL;
	}
}
