package com.telrorix.shield.downloads.entity;

/**
 * State of a download as JS sees it.
 */
public enum DownloadState {
    DOWNLOADED, DOWNLOADING, PAUSED, FAILED, NOT_DOWNLOADED
}
