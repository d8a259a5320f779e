/*
 * Gson data object holding two ad scheduling values read from the JSON keys AdFirstMinutes and
 * AdIntervalMinutes, exposed through plain getters and setters with no checks.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdRulesModel {
    /**
     * Boxed Integer rather than int, so an absent JSON key leaves null instead of 0.
     */
    @SerializedName("AdFirstMinutes")
    @Expose
    private Integer adFirstMinutes;
    /**
     * Also boxed; callers that unbox either getter's result must handle null when the key was
     * missing.
     */
    @SerializedName("AdIntervalMinutes")
    @Expose
    private Integer adIntervalMinutes;

    /**
     *
     * @return
     * The adFirstMinutes
     */
    public Integer getAdFirstMinutes() {
        return adFirstMinutes;
    }

    /**
     *
     * @param adFirstMinutes
     * The AdFirstMinutes
     */
    public void setAdFirstMinutes(Integer adFirstMinutes) {
        this.adFirstMinutes = adFirstMinutes;
    }

    /**
     *
     * @return
     * The adIntervalMinutes
     */
    public Integer getAdIntervalMinutes() {
        return adIntervalMinutes;
    }

    /**
     *
     * @param adIntervalMinutes
     * The AdIntervalMinutes
     */
    public void setAdIntervalMinutes(Integer adIntervalMinutes) {
        this.adIntervalMinutes = adIntervalMinutes;
    }

}
