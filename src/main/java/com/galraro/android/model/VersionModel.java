/*
 * Holds the version-check answer that Gson fills from JSON by the SerializedName keys; each getter
 * returns its field as parsed, and a key the answer leaves out reads back as null.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Version check answer: the current and minimum app versions and where to get the update.
 */
public class VersionModel {

    @SerializedName("CurrentVersion")
    @Expose
    private String currentVersion;

    @SerializedName("MinVersion")
    @Expose
    private String minVersion;

    @SerializedName("UpdateURL")
    @Expose
    private String updateURL;

    /**
     * A Double, so both whole and fractional sizes parse.
     */
    @SerializedName("UpdateSizeMB")
    @Expose
    private Double updateSizeMB;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public Double getUpdateSizeMB() {
        return updateSizeMB;
    }
}
