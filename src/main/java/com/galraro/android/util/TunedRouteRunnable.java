/*
 * Runnable base whose public parameters map holds values taken from a matched URL.
 */
package com.galraro.android.util;

import java.util.HashMap;

public abstract class TunedRouteRunnable implements Runnable {
	public HashMap <String, String> parameters;
}
