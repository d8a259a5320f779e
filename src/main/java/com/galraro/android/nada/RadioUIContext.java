/*
 * Names eight UI contexts, ranging from landing and authentication to password screens.
 */
package com.galraro.android.nada;

public enum RadioUIContext {
    LANDING,
    AUTHENTICATION,
    SETTINGS,
    PASSWORD,
    SEARCH,
    STATION_INFO,
    PASSWORD_LOGIN,
    PASSWORD_REGISTER
}
