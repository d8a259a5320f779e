/*
 * Stand-in for ExoPlayer r2.0's Timeline (the library is not served by any registry); the app
 * only receives it in onTimelineChanged.
 */
package com.google.android.exoplayer2;

/**
 * The media's structure as the player knows it: here, one piece of media and its duration.
 */
public final class Timeline {

    /** The duration in microseconds, or C.TIME_UNSET. */
    final long durationUs;

    /**
     * This holds only a duration. The library's Timeline has windows and periods.
     */
    Timeline(long durationUs) {
        this.durationUs = durationUs;
    }
}
