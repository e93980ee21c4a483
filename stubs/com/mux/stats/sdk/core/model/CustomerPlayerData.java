/* Stand-in for the analytics SDK's CustomerPlayerData (not served); the analytics server is absent, so it only keeps what it is given. */
package com.mux.stats.sdk.core.model;

/** The customer's player and viewer details for a monitored player. */
public class CustomerPlayerData {
    private String environmentKey;
    private String viewerUserId;
    private String playerName;
    private String playerVersion;
    private String subPropertyId;
    private String experimentName;

    public void setEnvironmentKey(String environmentKey) { this.environmentKey = environmentKey; }
    public void setViewerUserId(String viewerUserId) { this.viewerUserId = viewerUserId; }
    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public void setPlayerVersion(String playerVersion) { this.playerVersion = playerVersion; }
    public void setSubPropertyId(String subPropertyId) { this.subPropertyId = subPropertyId; }
    public void setExperimentName(String experimentName) { this.experimentName = experimentName; }
}
