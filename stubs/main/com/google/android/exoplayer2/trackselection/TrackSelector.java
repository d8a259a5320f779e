/*
 * Stand-in for ExoPlayer r2.0's TrackSelector (the library is not served by any registry); the
 * app only hands one to ExoPlayerFactory.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Selects the tracks the player's renderers play.
 *
 * @param <T> what the selector knows of the tracks
 */
public abstract class TrackSelector<T> {
}
