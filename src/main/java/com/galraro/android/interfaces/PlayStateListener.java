/*
 * Declares one callback reporting whether playback is currently active.
 */
package com.galraro.android.interfaces;

public interface PlayStateListener {
    void setPlaying(boolean isPlaying);
}
