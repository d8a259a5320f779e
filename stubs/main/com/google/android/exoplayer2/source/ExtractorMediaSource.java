/*
 * Stand-in for ExoPlayer r2.0's ExtractorMediaSource (the library is not served by any registry):
 * media in a single file or stream, read through a DataSource and split into frames by an
 * extractor.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Media at a URI (an http(s) URL or a file), such as an MP3 or AAC stream.
 */
public final class ExtractorMediaSource implements MediaSource {

    /**
     * Hears of load errors (the app passes none).
     */
    public interface EventListener {
    }

    /** A stream with no known frame in its first this many bytes is not media the player knows. */
    private static final int SNIFF_LIMIT = 256 * 1024;
    private static final int READ_SIZE = 16 * 1024;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    /**
     * The handler and listener are ignored. The library reports load errors to them.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public void load(Loader loader) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        Extractor extractor = extractorsFactory.createExtractor();
        try {
            long contentLength = dataSource.open(uri);
            byte[] buffer = new byte[READ_SIZE];
            long bytesLoaded = 0;
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                bytesLoaded += read;
                long loadedUs = extractor.consume(buffer, 0, read);
                if (!extractor.hasFrames() && bytesLoaded >= SNIFF_LIMIT) {
                    break;
                }
                if (!loader.onLoaded(loadedUs, bytesLoaded, contentLength)) {
                    return;
                }
            }
            if (!extractor.hasFrames()) {
                // This is a plain IOException, where the library throws
                // UnrecognizedInputFormatException.
                throw new IOException("Unrecognized input format: no audio frames in " + uri);
            }
        } finally {
            dataSource.close();
        }
    }
}
