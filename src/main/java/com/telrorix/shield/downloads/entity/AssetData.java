package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;

/**
 * A download as JS sees it: its spec with its state, percent done, bytes done and size (-1 unknown).
 */
public class AssetData extends AssetSpec {
    public DownloadState state;
    public float progress;
    public long bytesDownloaded;
    public long size;

    public String toJson() {
        // Gson also writes the inherited AssetSpec fields, so JS gets the spec and state together.
        return new Gson().toJson(this);
    }
}
