/*
 * Gson model for the heartbeat reply, giving the interval until the next beacon and a status code.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BeaconResponse {
    @SerializedName("heartbeatInterval")
    private int heartbeatInterval;
    @SerializedName("status")
    private int status;

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public int getStatus() {
        return status;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Builds a response with only the interval set; status keeps its default of 0.
     */
    public static BeaconResponse mock(int interval) {
        BeaconResponse response = new BeaconResponse();
        response.heartbeatInterval = interval;
        return response;
    }
}
