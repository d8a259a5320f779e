/*
 * Build placeholder, not the app's screen: the real RadioHomeActivity (src/main/java) needs the
 * radio home's fragments, controller and player service, which do not compile yet, while the
 * splash flow already names it. It goes when the real class comes into the build.
 */
package com.galraro.android.nada;

import android.app.Activity;

public class RadioHomeActivity extends Activity {
}
