/*
 * Stand-in for ExoPlayer r2.0's ExtractorsFactory (the library is not served by any registry).
 */
package com.google.android.exoplayer2.extractor;

/**
 * Makes the extractor for a stream.
 */
public interface ExtractorsFactory {

    /**
     * This makes one extractor, where the library's factory returns an array of them.
     */
    Extractor createExtractor();
}
