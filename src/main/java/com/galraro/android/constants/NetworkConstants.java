/*
 * Integer limits: at least 7 for signal strength and at most 4 for bit error rate.
 */
package com.galraro.android.constants;

public class NetworkConstants {

    public final static int MINIMUM_ACCEPTABLE_SIGNAL_STRENGTH = 7;
    public static final int MAXIMUM_ACCEPTABLE_BIT_ERROR_RATE = 4;

}
