/*
 * Stand-in for ExoPlayer r2.0's FixedTrackSelection (the library is not served by any registry).
 */
package com.google.android.exoplayer2.trackselection;

/**
 * A selection of one fixed track.
 */
public final class FixedTrackSelection implements TrackSelection {

    private FixedTrackSelection() {
    }

    /**
     * Makes fixed track selections.
     */
    public static final class Factory implements TrackSelection.Factory {

        public Factory() {
        }
    }
}
