/*
 * Gson data object for one string read from the JSON key grantURL, with a plain getter and setter
 * and no checks on its content.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GrantUrlModel {
    @SerializedName("grantURL")
    @Expose
    private String grantURL;

    /**
     *
     * @return
     * The grantURL
     */
    public String getGrantURL() {
        return grantURL;
    }

    /**
     *
     * @param grantURL
     * The grantURL
     */
    public void setGrantURL(String grantURL) {
        this.grantURL = grantURL;
    }

}
