/*
 * Sends the Play Store's install-referrer broadcast to the app and checks where the referrer ends
 * up: the DeviceReferrerStore, the utm source and campaign kept in preferences, and the referrer
 * on the registered device. One test aims the broadcast only at
 * MultipleInstallReferrerBroadcastReceiver and still finds the stored results. Another sends a
 * broadcast without a referrer and finds nothing stored.
 */
package com.galraro.service.install;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.data.device.DeviceProvider;
import com.galraro.data.device.DeviceReferrerStore;
import com.galraro.service.MultipleInstallReferrerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The install referrer broadcast the store sends after installing, reaching the app's receivers. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    /**
     * Its two utm parameters are expected back as "promo" and "launch".
     */
    private static final String REFERRER = "utm_source=promo&utm_campaign=launch";
    /**
     * The started application, used to send broadcasts and read stores.
     */
    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
    }

    private void install(Intent referrer) {
        // Limiting the broadcast to this package delivers it only to the app's own receivers for
        // the action.
        app.sendBroadcast(referrer.setPackage(app.getPackageName()));
        // Idling the main looper runs every receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachReceiverTakesTheReferrerAndTheDeviceIsRegisteredWithIt() {
        install(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
        // The store keeps the whole referrer string as it came.
        assertEquals(REFERRER, new DeviceReferrerStore(app).referrer());
        assertEquals("promo", PreferenceUtils.getUtmSource(app));
        assertEquals("launch", PreferenceUtils.getUtmCampaign(app));
        // The registered device carries the same referrer string.
        assertEquals(REFERRER, new DeviceProvider(app).device().getReferrer());
    }

    @Test
    public void theFanOutReceiverAloneHandsTheReferrerToTheOthers() {
        // With an explicit class only this receiver gets the broadcast.
        install(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER)
                .setClass(app, MultipleInstallReferrerBroadcastReceiver.class));
        // The results the other receivers would store still appear, so this receiver passes the
        // broadcast on to them.
        assertEquals(REFERRER, new DeviceReferrerStore(app).referrer());
        assertEquals("promo", PreferenceUtils.getUtmSource(app));
    }

    @Test
    public void aBroadcastWithoutAReferrerStoresNothing() {
        // Same action with no "referrer" extra.
        install(new Intent("com.android.vending.INSTALL_REFERRER"));
        assertNull(new DeviceReferrerStore(app).referrer());
        assertNull(new DeviceProvider(app).device().getReferrer());
    }
}
