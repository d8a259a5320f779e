/*
 * Stand-in for ExoPlayer r2.0's BandwidthMeter (the library is not served by any registry); the
 * app only passes one to AdaptiveVideoTrackSelection.Factory.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Estimates the bandwidth of the media's transfers.
 */
public interface BandwidthMeter {
}
