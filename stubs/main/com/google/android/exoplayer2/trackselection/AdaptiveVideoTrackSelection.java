/*
 * Stand-in for ExoPlayer r2.0's AdaptiveVideoTrackSelection (the library is not served by any
 * registry).
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * A video selection that follows the bandwidth.
 */
public final class AdaptiveVideoTrackSelection implements TrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    /**
     * Makes adaptive video selections that use the given bandwidth meter.
     */
    public static final class Factory implements TrackSelection.Factory {

        /**
         * The meter is ignored; ExoPlayer's factory adapts by it.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
