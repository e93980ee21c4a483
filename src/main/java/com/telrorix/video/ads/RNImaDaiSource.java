package com.telrorix.video.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * The IMA DAI part of the JS source ("ima"): the stream keys, and the ad tag parameters with the
 * window in which they are valid (startDate and endDate, epoch ms; equal dates mean no limit). A
 * replaceAdTagParameters command carries the same keys for the parameters and their window.
 */
public class RNImaDaiSource {
    private final Map<String, Object> ima;

    public RNImaDaiSource(Map<String, Object> ima) {
        // A copy, so replaceAdTagParameters never writes into the map the caller passed in.
        this.ima = new HashMap<>(ima);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getAdTagParametersMap() {
        Object parameters = ima.get("adTagParameters");
        // Missing or non-map parameters give a new empty map on each call, so writes to that map
        // are lost.
        return parameters instanceof Map ? (Map<String, Object>) parameters : new HashMap<>();
    }

    public String getAssetKey() {
        return (String) ima.get("assetKey");
    }

    public String getContentSourceId() {
        return (String) ima.get("contentSourceId");
    }

    public String getVideoId() {
        return (String) ima.get("videoId");
    }

    public String getAuthToken() {
        return (String) ima.get("authToken");
    }

    public String getLanguage() {
        return (String) ima.get("language");
    }

    public double getStartDate() {
        return getDate("startDate");
    }

    public double getEndDate() {
        return getDate("endDate");
    }

    public void replaceAdTagParameters(Map<String, Object> adTagParameters, long validFrom, long validTo) {
        ima.put("adTagParameters", adTagParameters);
        // Stored as doubles, but getDate reads any Number, so ints or longs from JS work too.
        ima.put("startDate", (double) validFrom);
        ima.put("endDate", (double) validTo);
    }

    private double getDate(String key) {
        Object date = ima.get(key);
        // A missing or non-numeric date reads as 0, so two missing dates are equal and mean no
        // limit.
        return date instanceof Number ? ((Number) date).doubleValue() : 0;
    }
}
