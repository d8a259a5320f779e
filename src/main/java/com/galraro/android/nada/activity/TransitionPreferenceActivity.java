package com.galraro.android.nada.activity;

import android.preference.PreferenceActivity;

/**
 * PreferenceActivity subclass that adds no behaviour of its own.
 */
public class TransitionPreferenceActivity  extends PreferenceActivity {
}
