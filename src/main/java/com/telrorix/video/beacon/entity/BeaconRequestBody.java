/*
 * Gson request body for one heartbeat, holding the action code, start time, video ID and optional
 * progress and nature values.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class BeaconRequestBody {
    /**
     * Action codes sent in the "action" field, one for on-demand video and one for live playback.
     */
    public final static int ACTION_VOD = 2;
    public final static int ACTION_LIVE = 3;

    @SerializedName("action")
    private int action;
    @SerializedName("startedAt")
    private long startedAt;
    /**
     * Boxed so that it can be null; Gson's default settings leave null fields out of the JSON.
     */
    @SerializedName("progress")
    private Integer progressSeconds;
    @SerializedName("video")
    private int videoId;
    @SerializedName("cid")
    private String cid;
    @SerializedName("nature")
    private String nature;

    public BeaconRequestBody(int action, long startedAt, int videoId, String cid, Integer progressSeconds, String nature) {
        this.action = action;
        this.startedAt = startedAt;
        this.progressSeconds = progressSeconds;
        this.videoId = videoId;
        this.cid = cid;
        this.nature = nature;
    }

    /**
     * Leaves nature null, so the field is not serialized.
     */
    public BeaconRequestBody(int action, long startedAt, int videoId, String cid, Integer progressSeconds) {
        this(action, startedAt, videoId, cid, progressSeconds, null);
    }

    @Override
    public String toString() {
        return "BeaconRequestBody{" +
                "action=" + action +
                ", startedAt=" + startedAt +
                ", videoId=" + videoId +
                ", cid='" + cid + '\'' +
                ", progressSeconds=" + progressSeconds +
                ", nature=" + nature +
                '}';
    }
}
