/*
 * Stand-in for ExoPlayer r2.0's Extractor (the library is not served by any registry): what the
 * stand-in's ExtractorMediaSource asks of one.
 */
package com.google.android.exoplayer2.extractor;

/**
 * Splits a media stream into frames as its bytes arrive, and adds up their playing time.
 */
public interface Extractor {

    /**
     * Takes the next bytes of the stream.
     *
     * @return the playing time of the frames found so far, in microseconds
     */
    long consume(byte[] data, int offset, int length);

    /** Whether the stream read so far holds frames this extractor knows. */
    boolean hasFrames();
}
