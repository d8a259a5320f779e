/*
 * Stand-in for ExoPlayer r2.0's MediaSource (the library is not served by any registry): the
 * media a player is prepared with. The load call is the stand-in's own contract with its player.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Media to play, read from its start to its end by the player's loading thread.
 */
public interface MediaSource {

    /**
     * Reads the media on the calling thread, telling the loader after each read how much media is
     * in; returns at the end of the media, or as soon as the loader wants no more.
     *
     * @throws IOException when the media cannot be read, or holds nothing the player can play
     */
    void load(Loader loader) throws IOException;

    /**
     * The player's side of a load.
     */
    interface Loader {

        /**
         * @param bufferedUs    the media time read so far, in microseconds
         * @param bytesLoaded   the bytes read so far
         * @param contentLength the media's length in bytes, or C.LENGTH_UNSET
         * @return whether to go on reading (it may wait first, while enough is loaded ahead)
         */
        boolean onLoaded(long bufferedUs, long bytesLoaded, long contentLength);
    }
}
