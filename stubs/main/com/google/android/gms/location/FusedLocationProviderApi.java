/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location is not
 * served in a version that loads beside the app's basement 8.4.0; see LocationServices): the
 * calls the app makes. The results the real calls return are not used by the app.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider.
 */
public interface FusedLocationProviderApi {

    /** The last known location, or null when none is known. */
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
