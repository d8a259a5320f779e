/*
 * Stand-in for ExoPlayer r2.0's TransferListener (the library is not served by any registry); the
 * app only passes one (or null) to DefaultDataSourceFactory.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Hears of the data sources' transfers.
 */
public interface TransferListener {
}
