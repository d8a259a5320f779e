package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * OAuth token response from the grant URL. The access token is a JWT whose payload carries the
 * user id in its "sub" claim.
 */
public class AccessTokenModel {

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("token_type")
    @Expose
    private String tokenType;

    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

    /**
     * Lifetime of the access token in seconds.
     */
    @SerializedName("expires_in")
    @Expose
    private Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Boxed, so this is null when the response has no expires_in; unboxing it without a check
     * throws NullPointerException.
     */
    public Long getExpiresIn() {
        return expiresIn;
    }
}
