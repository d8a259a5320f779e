/*
 * Stand-in for ExoPlayer r2.0 (com.google.android.exoplayer2), the media player library that
 * AudioPlayerService is written against and that no registry serves. It has only the types and
 * members the app calls; SimpleExoPlayer says what the stand-in player does.
 */
package com.google.android.exoplayer2;

/**
 * The player's constants.
 */
public final class C {

    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** A length in bytes that is not known. */
    public static final long LENGTH_UNSET = -1;

    /** What a DataSource read returns at the end of its input. */
    public static final int RESULT_END_OF_INPUT = -1;

    /** The kinds of renderer (track) a player has. */
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;

    private C() {
    }
}
