/*
 * Retrofit definition of the heartbeat call, sent with the same header set as the token refresh.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.BeaconResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;

public interface BeaconAPI {

    /**
     * "." resolves to the base URL itself, so the PUT goes straight to the configured beacon
     * endpoint.
     */
    @PUT(".")
    Observable<BeaconResponse> heartbeat(
            @Header("Authorization") final String globalToken,
            @Header("realm") final String realm,
            @Header("x-api-key") final String apiKey,
            @Header("app") final String app,
            @Body final BeaconRequestBody body
    );
}
