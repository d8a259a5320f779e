package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A single boolean answer wrapped in a "Value" key.
 */
public class ValueBooleanModel {

    /**
     * Gson leaves this null when the answer has no "Value" key, so check before unboxing.
     */
    @SerializedName("Value")
    @Expose
    private Boolean value;

    public Boolean getValue() {
        return value;
    }
}
