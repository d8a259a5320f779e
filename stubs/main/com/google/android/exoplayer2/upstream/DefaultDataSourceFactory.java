/*
 * Stand-in for ExoPlayer r2.0's DefaultDataSourceFactory (the library is not served by any
 * registry).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes data sources that read http(s) URLs (with the given user agent) and local files.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;

    /**
     * The context and listener are ignored here, whereas the library's factory reports each
     * transfer to the listener.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new UriDataSource(userAgent);
    }

    private static final class UriDataSource implements DataSource {

        private final String userAgent;
        private HttpURLConnection connection;
        private InputStream input;

        UriDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", userAgent);
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("Response code " + code + " for " + uri);
                }
                input = connection.getInputStream();
                long length = connection.getContentLength();
                return length > 0 ? length : C.LENGTH_UNSET;
            }
            // Every scheme other than http(s) is read here as a file path, whereas the library
            // opens asset and content URIs through the context.
            File file = new File(uri.getPath());
            input = new FileInputStream(file);
            return file.length();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = input.read(buffer, offset, readLength);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override
        public void close() throws IOException {
            try {
                if (input != null) {
                    input.close();
                }
            } finally {
                input = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }
}
