package com.galraro.android.util;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TunedRouter {
	/**
	 * Shared static state: routes are checked in insertion order and the first match wins.
	 */
	private static ArrayList<TunedRoute> routes = new ArrayList<TunedRoute>();
	/**
	 * Created on whichever thread first loads this class, so posted runnables run on that thread's
	 * looper.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Adds a route for the router to check against
	 * 
	 * @param url URL of the route.  URL will be cleaned if input with
	 * nadakita://  or /
	 * @param runnable - {@link TunedRouteRunnable}
	 */
	public static void addRoute(String url, TunedRouteRunnable runnable) {

		TunedRoute route = new TunedRoute(cleanURL(url), runnable);
		routes.add(route);

	}

	/**
	 * Clears the internal list of routes.
	 */
	public static void clearRoutes() {
		routes.clear();
	}
	
	/**
	 * Attempts to find a route based on the URL parameter.  
	 * If valid route is found, runnable is called
	 * @param URL - url (not cleaned) to process
	 * @return true if url was routed, false otherwise
	 */
	public static boolean routeURL(String URL) {

		boolean matchFound = false;

		Integer index = findMatchingRouteIndex(cleanURL(URL));

		if (index != null) {
			// Get route and execute its runnable using handler to make it run in
			// UI thread
			TunedRoute route = routes.get(index.intValue());
			// Posting defers the run, and parameters live on the shared runnable, so a later
			// routeURL before it runs can overwrite them.
			handler.post(route.getRouteRunnable());
			matchFound = true;
		} else {
			Log.i("TunedRouter", URL + " could not find matching route");
		}

		return (matchFound);
	}

	private static Integer findMatchingRouteIndex(String URLtoRoute) {

		Integer ret = null;
		// Split URL into individual components
		String[] routeComponents = URLtoRoute.split("/");

		// Segment counts must be equal; no segment acts as a wildcard over several segments.
		for (int i = 0; i < routes.size(); i++) {

			TunedRoute route = routes.get(i);
			String routeURL = route.getRouteURL();
			// Split routeURL into individual components for comparison
			String[] routerComponents = cleanURL(routeURL).split("/");

			// If they are not equal in length, then they can't be the
			// same
			if (routeComponents.length == routerComponents.length) {

				boolean matchFound = true;

				for (int k = 0; k < routerComponents.length; k++) {

					String routeComponent = routeComponents[k];
					String routerComponent = routerComponents[k];

					// If strings are equal just continue
					if (!routerComponent.equalsIgnoreCase(routeComponent)) {

						// If the routeURL component is not preceded by a
						// ':',then
						// the routeURL cannot possibly be the same
						if (!routerComponent.startsWith(":")) {
							// Discard any parameters collected for this route
							route.getRouteRunnable().parameters = null;
							matchFound = false;
							break;
						} else {
							// Add the ":" parameter to the parameters map
							if (route.getRouteRunnable().parameters == null) {
								route.getRouteRunnable().parameters = new HashMap<String, String>();
							}
							String key = routerComponent.substring(1,
									routerComponent.length());
							route.getRouteRunnable().parameters.put(key,
									routeComponent);
						}
					}
				}

				if (matchFound) {
					ret = i;
					break;
				}
			}
		}

		return (ret);
	}

	private static String cleanURL(String url) {
		if (url.startsWith("/")) {
			// route starts with a '/', remove that as well
			url = url.replaceFirst("/", "");
		} else if (url.toLowerCase().startsWith("nadakita://")) {
			// route starts with nadakita://.. remove that
			url = url.substring("nadakita://".length());
		}

		return (url);
	}
}
