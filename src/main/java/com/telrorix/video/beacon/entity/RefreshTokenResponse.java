package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Token refresh reply: the new auth token.
 */
public class RefreshTokenResponse {
    /**
     * Stays null when the reply has no authorisationToken key.
     */
    @SerializedName("authorisationToken")
    private String token;

    public String getToken() {
        return token;
    }
}
