/*
 * Stand-in for ExoPlayer r2.0's HlsMediaSource (the library is not served by any registry): HTTP
 * Live Streaming media, given by its playlist.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * HLS media. The stand-in reads the playlist (a master playlist leads to its first variant) and
 * takes the media's duration from the segments' #EXTINF times; it does not fetch the segments.
 */
public final class HlsMediaSource implements MediaSource {

    /**
     * Hears of load events (the app passes none).
     */
    public interface EventListener {
    }

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The handler and listener are ignored here, whereas the library's source reports its load
     * events to that listener on that handler.
     */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          EventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void load(Loader loader) throws IOException {
        Uri playlistUri = manifestUri;
        String playlist = read(playlistUri);
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            playlistUri = resolve(playlistUri, firstUri(playlist));
            playlist = read(playlistUri);
        }
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + playlistUri);
        }
        long durationUs = 0;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String seconds = line.substring("#EXTINF:".length()).split(",")[0];
                durationUs += (long) (Double.parseDouble(seconds) * 1000000);
            }
        }
        long length = playlist.length();
        loader.onLoaded(durationUs, length, length);
    }

    private String read(Uri uri) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8").replace("\r", "");
        } finally {
            dataSource.close();
        }
    }

    private static String firstUri(String playlist) throws IOException {
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        throw new IOException("HLS master playlist without variants");
    }

    private static Uri resolve(Uri base, String reference) {
        Uri uri = Uri.parse(reference);
        if (uri.isAbsolute()) {
            return uri;
        }
        String path = base.toString();
        return Uri.parse(path.substring(0, path.lastIndexOf('/') + 1) + reference);
    }
}
