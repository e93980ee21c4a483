package com.telrorix.shield.downloads.entity;

/**
 * State of a download as JS sees it; a failed or removed one is NOT_DOWNLOADED (adding it again
 * restarts it).
 */
public enum DownloadState {
    /**
     * Gson writes these names, so renaming a constant changes the JSON that JS reads.
     */
    DOWNLOADED, DOWNLOADING, PAUSED, NOT_DOWNLOADED
}
