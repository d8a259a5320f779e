/*
 * Stand-in for the AdWords conversion tracking SDK (an ad service, not a Maven artifact):
 * a conversion report is logged only, nothing is sent anywhere.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        Log.d("AdWordsConversion", "conversion " + conversionId + " " + label + " " + value);
    }
}
