package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A link attached to a stakkar, read from JSON only.
 */
public class Link {

    /**
     * Both fields stay null when their keys are missing.
     */
    @SerializedName("Type")
    @Expose
    private String type;

    @SerializedName("URL")
    @Expose
    private String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
