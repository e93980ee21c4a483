/*
 * Keeps running nerd-stats counters for one ExoPlayer. It learns of events as an AnalyticsListener
 * and is reset for each source by onPrepareMedia. Downloaded bytes and the bandwidth estimate come
 * from load and bandwidth events, and playing time comes from isPlaying changes. getPlaybackStats
 * combines these counters with the player's current formats, decoder counters, buffer and sizes
 * into a PlaybackStats snapshot.
 */
package com.alletec.doris.analytics;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

/**
 * Collects the nerd-stats figures of the current source: what the player's events tell
 * (downloads, bandwidth, time playing) plus what the player reports when asked.
 */
public class PlaybackStatsProvider implements AnalyticsListener {

    private final ExoPlayer player;
    private String uri;
    private String streamSessionId;
    private long loadedTimeMs;
    private long bitrateEstimate;
    private long totalBytes;
    private long playbackTimeMs;
    /**
     * The clock time when playback last started, or -1 while not playing; it marks an open playing
     * interval.
     */
    private long playingSinceMs = -1;
    private long lastEventTimeMs;

    public PlaybackStatsProvider(ExoPlayer player) {
        this.player = player;
    }

    /**
     * Starts the figures of a new source.
     */
    public void onPrepareMedia(String url) {
        uri = url;
        // Both times start at the moment of preparing, so a snapshot taken before any event shows
        // the load time as the last event time.
        loadedTimeMs = lastEventTimeMs = System.currentTimeMillis();
        // The counters are cleared and any open playing interval is dropped, so figures never
        // carry over from the previous source.
        bitrateEstimate = totalBytes = playbackTimeMs = 0;
        playingSinceMs = -1;
    }

    public void onStreamSessionId(String streamSessionId) {
        this.streamSessionId = streamSessionId;
    }

    @Override
    public void onLoadCompleted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {
        // Adds every completed load, whatever its data type.
        totalBytes += loadEventInfo.bytesLoaded;
    }

    @Override
    public void onBandwidthEstimate(@NonNull EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // Only the newest estimate is kept, in bits per second.
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public void onIsPlayingChanged(@NonNull EventTime eventTime, boolean isPlaying) {
        if (isPlaying) {
            // Uses the event's realtime clock, the same time base that getPlaybackStats reads
            // through player.getClock().
            playingSinceMs = eventTime.realtimeMs;
        } else if (playingSinceMs >= 0) {
            // Closes the interval: started at 10,000 and stopped at 25,000 adds 15,000 ms. A stop
            // with no open interval adds nothing.
            playbackTimeMs += eventTime.realtimeMs - playingSinceMs;
            playingSinceMs = -1;
        }
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Events events) {
        // Wall-clock time of the latest batch of player events.
        lastEventTimeMs = System.currentTimeMillis();
    }

    public PlaybackStats getPlaybackStats() {
        // Adds any open interval up to now: with 15,000 ms stored and playing since 28,000, a
        // snapshot at 30,000 reports 17,000 ms.
        long playingMs = playbackTimeMs + (playingSinceMs >= 0 ? player.getClock().elapsedRealtime() - playingSinceMs : 0);
        return new PlaybackStats(uri, loadedTimeMs, bitrateEstimate, totalBytes, playingMs,
                player.getVideoFormat(), dropped(player.getVideoDecoderCounters()),
                player.getAudioFormat(), dropped(player.getAudioDecoderCounters()),
                player.getTotalBufferedDuration(), player.getSurfaceSize().getWidth(), player.getSurfaceSize().getHeight(),
                player.getVideoSize().width, player.getVideoSize().height, lastEventTimeMs, streamSessionId);
    }

    private static int dropped(DecoderCounters counters) {
        if (counters == null) return 0;
        // Counters must be updated before reading them; null counters count as 0 dropped.
        counters.ensureUpdated();
        return counters.droppedBufferCount;
    }
}
