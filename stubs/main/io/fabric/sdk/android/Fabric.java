/*
 * Stand-in for Fabric (crash reporting and Twitter Kit host; not served by the registries).
 * with() starts no kit: nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
