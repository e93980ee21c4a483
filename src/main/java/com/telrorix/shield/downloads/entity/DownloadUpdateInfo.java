/*
 * Holds one download's id, state, progress and bytes done, and turns them into JSON with Gson for
 * the event JS receives.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;

/**
 * Event for one download whose state or progress changed.
 */
public class DownloadUpdateInfo {
    private final String id;
    private final DownloadState state;
    private final float progress;
    private final long bytesDownloaded;

    public DownloadUpdateInfo(String id, DownloadState state, float progress, long bytesDownloaded) {
        this.id = id;
        this.state = state;
        this.progress = progress;
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * Gson takes the JSON keys from the private field names, so renaming a field changes what JS
     * reads.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
