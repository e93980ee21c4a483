/*
 * Gson writes the single refresh token under the JSON key refreshToken as the body of a token
 * refresh request.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of a token refresh.
 */
public class RefreshTokenBody {
    @SerializedName("refreshToken")
    private final String refreshToken;

    public RefreshTokenBody(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
