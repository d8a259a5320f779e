package com.galraro.android.asynctask.interfaces;

/**
 * An interface to allow other classes to retrieve completed stream downloads
 */

public interface StreamDownloadListener {

    /**
     * The station ID identifies which station's stream download has finished.
     */
    void streamDownloadComplete(String stationId);

}
