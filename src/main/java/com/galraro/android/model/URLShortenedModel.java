package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the URL shortener's shorturl action; the key is the shortener's lowercase "shorturl".
 */
public class URLShortenedModel {

    @SerializedName("shorturl")
    @Expose
    private String shorturl;

    /**
     * Null when the answer has no shorturl key.
     */
    public String getShorturl() {
        return shorturl;
    }
}
