/*
 * Holds the permission name used for cloud-to-device messages.
 */
package com.galraro.android.spcnadakita;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galraro.android.nada.permission.C2D_MESSAGE";
    }
}
