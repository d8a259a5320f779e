/*
 * Declares one callback, audioServiceInitialised, carrying a boolean createDelegates flag.
 */
package com.galraro.android.interfaces;

public interface AudioDelegateInitialisationListener {
    void audioServiceInitialised(boolean createDelegates);
}
