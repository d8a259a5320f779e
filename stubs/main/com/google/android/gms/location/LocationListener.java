/*
 * Stand-in for Google Play services' LocationListener (play-services-location is not served in a
 * version that loads beside the app's basement 8.4.0; see LocationServices).
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Hears the locations a location request delivers.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
