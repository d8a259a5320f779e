/*
 * Stand-in for ExoPlayer r2.0's DefaultBandwidthMeter (the library is not served by any
 * registry).
 */
package com.google.android.exoplayer2.upstream;

/**
 * The bandwidth meter the app hands to its video players; the stand-in player selects no tracks
 * by bandwidth.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public DefaultBandwidthMeter() {
    }
}
