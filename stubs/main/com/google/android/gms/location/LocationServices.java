/*
 * Stand-in for the location part of Google Play services (play-services-location): no registry
 * serves it in the 8.4.0 line of the play-services-analytics/basement 8.4.0 the app uses, and its
 * later versions do not load beside those. It behaves as on a device without Google Play services:
 * the location API never connects (the GoogleApiClient reports SERVICE_MISSING to its
 * OnConnectionFailedListener), so no location is ever known. The Api is built with the basement
 * 8.4.0 classes that GoogleApiClient.Builder.addApi takes (their names are the library's own).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * The entry points of the location API.
 */
public class LocationServices {

    /** The location API, to add to a GoogleApiClient. */
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<Api.ApiOptions.NoOptions>("LocationServices.API", new ClientBuilder(), new Api.zzc<Client>());

    /** The fused location provider; it has no location while its client is not connected. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return null;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        }
    };

    private LocationServices() {
    }

    /** Makes the API's client for a GoogleApiClient. */
    private static final class ClientBuilder extends Api.zza<Client, Api.ApiOptions.NoOptions> {
        @Override
        public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                          GoogleApiClient.ConnectionCallbacks callbacks,
                          GoogleApiClient.OnConnectionFailedListener failedListener) {
            // The callbacks are ignored; the library's client reports through them.
            return new Client(looper);
        }
    }

    /** The API's client: there is no Google Play services to connect to. */
    private static final class Client implements Api.zzb {

        private final Handler handler;

        Client(Looper looper) {
            handler = new Handler(looper);
        }

        /** Connect: answers, on the client's looper, that the service is missing. */
        @Override
        public void zza(final GoogleApiClient.zza connectionCallbacks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionCallbacks.zza(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
