/*
 * An immutable snapshot of playback figures for the nerd-stats view, built by
 * PlaybackStatsProvider.getPlaybackStats from its own counters and from what the ExoPlayer reports
 * at that moment; nothing in it changes after construction.
 */
package com.alletec.doris.analytics;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;

/**
 * A snapshot of the figures the nerd-stats view shows.
 */
public class PlaybackStats {

    /**
     * The URL passed to PlaybackStatsProvider.onPrepareMedia; it is null if no source was
     * prepared.
     */
    private final String uri;
    private final long loadedTimeMs;
    private final long bitrateEstimate;
    /**
     * Sum of bytesLoaded over every completed load since the source was prepared, including
     * manifest and segment loads.
     */
    private final long totalBytes;
    /**
     * In milliseconds, including the running stretch when the snapshot was taken during playback.
     */
    private final long playbackTime;
    @Nullable
    private final Format videoFormat;
    /**
     * From the video decoder counters; it is 0 when the player has no such counters.
     */
    private final int videoDroppedFrames;
    @Nullable
    private final Format audioFormat;
    private final int audioDroppedFrames;
    private final long totalBufferedDurationMs;
    /**
     * Surface dimensions come from player.getSurfaceSize and video dimensions from
     * player.getVideoSize, so they can differ when the video is scaled to fit the view.
     */
    private final int surfaceWidth;
    private final int surfaceHeight;
    private final int videoWidth;
    private final int videoHeight;
    private final long lastEventTimeMs;
    /**
     * Null until PlaybackStatsProvider.onStreamSessionId has been called.
     */
    private final String streamSessionId;

    public PlaybackStats(String uri, long loadedTimeMs, long bitrateEstimate, long totalBytes, long playbackTime,
                         @Nullable Format videoFormat, int videoDroppedFrames, @Nullable Format audioFormat, int audioDroppedFrames,
                         long totalBufferedDurationMs, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight,
                         long lastEventTimeMs, String streamSessionId) {
        this.uri = uri;
        this.loadedTimeMs = loadedTimeMs;
        this.bitrateEstimate = bitrateEstimate;
        this.totalBytes = totalBytes;
        this.playbackTime = playbackTime;
        this.videoFormat = videoFormat;
        this.videoDroppedFrames = videoDroppedFrames;
        this.audioFormat = audioFormat;
        this.audioDroppedFrames = audioDroppedFrames;
        this.totalBufferedDurationMs = totalBufferedDurationMs;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.lastEventTimeMs = lastEventTimeMs;
        this.streamSessionId = streamSessionId;
    }

    /** The URL of the source. */
    public String getUri() { return uri; }

    /** Wall-clock time when the source was loaded. */
    public long getLoadedTimeMs() { return loadedTimeMs; }

    /** Estimated download speed, in bits per second. */
    public long getBitrateEstimate() { return bitrateEstimate; }

    /** Bytes downloaded for the source. */
    public long getTotalBytes() { return totalBytes; }

    /** Time spent playing, in milliseconds. */
    public long getPlaybackTime() { return playbackTime; }

    /**
     * The format of the video being played, or null when no video is playing.
     */
    @Nullable
    public Format getVideoFormat() { return videoFormat; }

    /**
     * Dropped video buffers counted by the decoder; 0 without decoder counters.
     */
    public int getVideoDroppedFrames() { return videoDroppedFrames; }

    /**
     * Null when no audio is playing.
     */
    @Nullable
    public Format getAudioFormat() { return audioFormat; }

    public int getAudioDroppedFrames() { return audioDroppedFrames; }

    /**
     * The player's total buffered duration ahead of the position, in milliseconds.
     */
    public long getTotalBufferedDurationMs() { return totalBufferedDurationMs; }

    /**
     * Surface dimensions in pixels, as the player reports them.
     */
    public int getSurfaceWidth() { return surfaceWidth; }

    public int getSurfaceHeight() { return surfaceHeight; }

    /**
     * Dimensions of the decoded video as the player reports them.
     */
    public int getVideoWidth() { return videoWidth; }

    public int getVideoHeight() { return videoHeight; }

    /** Wall-clock time of the player's last event. */
    public long getLastEventTimeMs() { return lastEventTimeMs; }

    /**
     * The id last given to PlaybackStatsProvider.onStreamSessionId.
     */
    public String getStreamSessionId() { return streamSessionId; }
}
