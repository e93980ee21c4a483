package com.telrorix.shield.drm.entity;

import com.google.gson.Gson;

/**
 * DRM action token: the grant for one item and user that a licence request presents, with the
 * licence server it is good for (absent from tokens built from the five fields alone).
 */
public class ActionToken {
    private String id;
    private String userId;
    private String cdn;
    private String projectId;
    private String token;
    /**
     * Null for tokens made by the constructor; set only by fromJson when the JSON has it.
     */
    private String licensingServerUrl;

    public ActionToken(String id, String userId, String cdn, String projectId, String token) {
        this.id = id;
        this.userId = userId;
        this.cdn = cdn;
        this.projectId = projectId;
        this.token = token;
    }

    public static ActionToken fromJson(String json) {
        // Gson fills the private fields by name, so the JSON keys must match these field names.
        return new Gson().fromJson(json, ActionToken.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getLicensingServerUrl() {
        return licensingServerUrl;
    }
}
