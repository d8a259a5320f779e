package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the URL shortener's expand action; the key is the shortener's lowercase "longurl".
 */
public class URLExpandedModel {

    @SerializedName("longurl")
    @Expose
    private String longurl;

    /**
     * Null when the answer has no longurl key.
     */
    public String getLongurl() {
        return longurl;
    }
}
