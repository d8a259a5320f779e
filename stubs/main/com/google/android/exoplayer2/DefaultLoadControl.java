/*
 * Stand-in for ExoPlayer r2.0's DefaultLoadControl (the library is not served by any registry).
 */
package com.google.android.exoplayer2;

/**
 * The usual buffering: playback starts with 2.5 seconds loaded (5 seconds after a stall), and
 * loading pauses while 30 seconds are loaded ahead.
 */
public final class DefaultLoadControl implements LoadControl {

    private static final long BUFFER_FOR_PLAYBACK_US = 2500000;
    private static final long BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US = 5000000;
    private static final long MAX_BUFFER_US = 30000000;

    public DefaultLoadControl() {
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US : BUFFER_FOR_PLAYBACK_US);
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        // Lacks the library's 15-second low mark and byte target, so loading resumes as soon as
        // less than 30 s is ahead.
        return bufferedDurationUs < MAX_BUFFER_US;
    }
}
