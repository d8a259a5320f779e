package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Play token for a track, passed on to the stream location request.
 */
public class PlayTokenModel {

    /**
     * Null when the response has no Token key.
     */
    @SerializedName("Token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
