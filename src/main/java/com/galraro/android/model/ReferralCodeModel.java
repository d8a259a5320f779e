package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of adding a referral code; the branding id and message sit in a nested "Value" object.
 */
public class ReferralCodeModel {

    @SerializedName("Value")
    @Expose
    private Value value;

    /**
     * Null when the response has no Value object, so check it before reading the branding id or
     * message.
     */
    public Value getValue() {
        return value;
    }

    /**
     * Nested "Value" object. Either field may be null.
     */
    public static class Value {

        @SerializedName("BrandingId")
        @Expose
        private String brandingId;

        @SerializedName("Message")
        @Expose
        private String message;

        public String getBrandingId() {
            return brandingId;
        }

        public String getMessage() {
            return message;
        }
    }
}
