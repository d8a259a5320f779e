/*
 * Holds process-wide environment state: initialiseBuildEnvironment reads the saved API choice from
 * preferences and stores the BuildEnvironment constant of the same name in the static
 * buildEnvironment field.
 */
package com.galraro.android.model;

import android.content.Context;

import com.galraro.android.data.BuildEnvironment;
import com.galraro.android.util.PreferenceUtils;

public class DataModel {
    public static final API DEFAULT_API = API.PRODUCTION;

    /**
     * Stays null until initialiseBuildEnvironment has run.
     */
    public static BuildEnvironment buildEnvironment = null;

    public static void initialiseBuildEnvironment(Context context) {
        // Each of the three API values maps to its namesake, e.g. STAGING to
        // BuildEnvironment.STAGING; switching on a null value throws NullPointerException.
        switch (PreferenceUtils.getCurrentAPI(context)){
            case PRODUCTION:
                buildEnvironment = BuildEnvironment.PRODUCTION;
                break;
            case STAGING:
                buildEnvironment = BuildEnvironment.STAGING;
                break;
            case DEVELOPMENT:
                buildEnvironment = BuildEnvironment.DEVELOPMENT;
                break;
        }
    }

    public enum API {
        PRODUCTION, STAGING, DEVELOPMENT
    }
}
