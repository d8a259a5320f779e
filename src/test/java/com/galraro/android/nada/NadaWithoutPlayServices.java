package com.galraro.android.nada;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a device without Google Play services, from its first line on: binding to their ad-id service fails
 * (otherwise the Facebook SDK's install report, started in onCreate, waits on it for ever and fills its thread pool).
 */
public class NadaWithoutPlayServices extends Nada {

    @Override
    public void onCreate() {
        // This has to come before super.onCreate(), which starts the install report.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
