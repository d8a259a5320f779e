/*
 * Stand-in for ExoPlayer r2.0's DataSource (the library is not served by any registry): reads the
 * bytes of media at a URI.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads the bytes at a URI, from the start.
 */
public interface DataSource {

    /**
     * Makes data sources.
     */
    interface Factory {

        DataSource createDataSource();
    }

    /**
     * Opens the URI.
     *
     * @return the length in bytes, or C.LENGTH_UNSET when it is not known
     */
    long open(Uri uri) throws IOException;

    /**
     * Reads up to readLength bytes; blocks until at least one is there.
     *
     * @return the number of bytes read, or C.RESULT_END_OF_INPUT at the end
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
