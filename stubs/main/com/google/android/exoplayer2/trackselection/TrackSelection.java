/*
 * Stand-in for ExoPlayer r2.0's TrackSelection (the library is not served by any registry); the
 * app only makes factories of it for its track selectors.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * The tracks a renderer plays out of a group.
 */
public interface TrackSelection {

    /**
     * Makes track selections.
     */
    interface Factory {
    }
}
