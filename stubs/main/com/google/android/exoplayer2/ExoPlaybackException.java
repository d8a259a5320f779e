/*
 * Stand-in for ExoPlayer r2.0's ExoPlaybackException (the library is not served by any
 * registry): the error a player reports, with what caused it.
 */
package com.google.android.exoplayer2;

/**
 * Loading or playing the media failed. The cause is the underlying error, for example the
 * IOException of a failed read or of media in a format the player does not know.
 */
public final class ExoPlaybackException extends Exception {

    /**
     * Carries no error type, unlike the library's exception.
     */
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
