package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A release, read only for its image, which is copied onto the station tracks that point at it.
 */
public class ReleaseModel {

    @SerializedName("ReleaseId")
    @Expose
    private Integer releaseId;

    @SerializedName("Image")
    @Expose
    private String image;

    /**
     * Boxed and null when ReleaseId is missing. Compare ids with equals, since == on Integer
     * compares references outside the small cached range.
     */
    public Integer getReleaseId() {
        return releaseId;
    }

    public String getImage() {
        return image;
    }
}
