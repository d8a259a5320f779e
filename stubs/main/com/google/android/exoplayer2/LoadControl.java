/*
 * Stand-in for ExoPlayer r2.0's LoadControl (the library is not served by any registry): what the
 * stand-in player asks it. The app's TunedLoadControl implements it.
 */
package com.google.android.exoplayer2;

/**
 * Decides, from how much media is loaded ahead of the playing position, when a buffering player
 * may start playing and when it should load more.
 */
public interface LoadControl {

    /**
     * Whether playback may start with this much media loaded ahead of the position.
     *
     * @param bufferedDurationUs media loaded ahead of the position, in microseconds
     * @param rebuffering        whether playback stalled because the loaded media ran out
     */
    boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);

    /**
     * Whether the player should go on loading with this much media loaded ahead of the position.
     */
    boolean shouldContinueLoading(long bufferedDurationUs);
}
