package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the ad banner size group, read from JSON only and kept in GlobalCache.
 */
public class AdBannerSizesModel {

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("Width")
    @Expose
    private Integer width;

    @SerializedName("Height")
    @Expose
    private Integer height;

    public String getName() {
        return name;
    }

    /**
     * Boxed Integer: null when the JSON has no Width or Height, so check it before unboxing.
     */
    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
