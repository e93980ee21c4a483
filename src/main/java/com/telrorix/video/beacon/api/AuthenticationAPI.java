/*
 * Retrofit definition of the token refresh call used by AuthenticationProvider.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.RefreshTokenResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthenticationAPI {
    /**
     * The leading "/" makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL.
     */
    @POST("/api/v2/token/refresh")
    Observable<RefreshTokenResponse> refreshToken(
            @Header("Authorization") final String bearerToken,
            @Header("realm") final String realm,
            @Header("x-api-key") final String apiKey,
            @Header("app") final String app,
            @Body final RefreshTokenBody body);
}
