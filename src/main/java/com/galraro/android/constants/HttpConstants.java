/*
 * Timeouts here, read as milliseconds, give stream connections 20000 (20 s) to connect against
 * 10000 for other connections, and both kinds get 30000 to read. FILE_EXTENSION includes its
 * leading dot, so append it directly to a base name.
 */
package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used for HTTP connections and stream downloads
 **************************************************************************************************/
public class HttpConstants {

    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 30000;
    public static final int STREAM_CONNECTION_TIMEOUT = 20000;
    public static final int STREAM_READ_TIMEOUT = 30000;

    public static final String FILE_EXTENSION = ".aac";

}
