package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A single integer answer wrapped in a "Value" key, such as the skips remaining.
 */
public class ValueIntModel {

    @SerializedName("Value")
    @Expose
    private Integer value;

    /**
     * Null when the answer has no "Value" key; check before unboxing to int.
     */
    public Integer getValue() {
        return value;
    }
}
