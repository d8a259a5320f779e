/*
 * Stand-in for ExoPlayer r2.0's DefaultExtractorsFactory (the library is not served by any
 * registry).
 */
package com.google.android.exoplayer2.extractor;

/**
 * Makes an extractor for the audio streams the app plays: MPEG audio (MP3) and ADTS (AAC).
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }

    @Override
    public Extractor createExtractor() {
        // Only MP3 and ADTS here; the library's factory also covers MP4 and more.
        return new AudioFrameExtractor();
    }
}
