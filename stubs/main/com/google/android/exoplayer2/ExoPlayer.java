/*
 * Stand-in for ExoPlayer r2.0's ExoPlayer interface (the library is not served by any registry):
 * the states, the listener and the calls the app makes. SimpleExoPlayer implements it.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * A media player. It is prepared with a MediaSource, goes from STATE_BUFFERING to STATE_READY once
 * enough of the media is loaded, plays while "play when ready" is set, and reaches STATE_ENDED at
 * the end of the media. Listeners hear of every change on the application's main thread.
 */
public interface ExoPlayer {

    /** Not prepared, stopped, or failed. */
    int STATE_IDLE = 1;
    /** Prepared, but not enough media is loaded to play from the current position. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position. */
    int STATE_READY = 3;
    /** Has played to the end of the media. */
    int STATE_ENDED = 4;

    /**
     * What a player tells its listeners.
     */
    interface EventListener {

        void onLoadingChanged(boolean isLoading);

        /** The media's timeline (its duration) became known. */
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** Loading or playing failed; the player is idle afterwards. */
        void onPlayerError(ExoPlaybackException error);

        /** The position jumped (a seek). */
        void onPositionDiscontinuity();
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    /** Starts loading the media from its beginning; the player buffers and then becomes ready. */
    void prepare(MediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** One of the STATE_ constants. */
    int getPlaybackState();

    void seekTo(long positionMs);

    /** Stops playing and loading; the player is idle until prepared again. */
    void stop();

    /** Stops the player for good and forgets its listeners. */
    void release();

    /** The media's duration in milliseconds, or C.TIME_UNSET while it is not known. */
    long getDuration();

    /** The playing position in milliseconds. */
    long getCurrentPosition();

    /** How much of the media is loaded, 0 to 100. */
    int getBufferedPercentage();
}
