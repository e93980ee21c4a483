package com.alletec.doris.analytics;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3;

/**
 * Drives the Mux analytics SDK for one player: the customer data comes from {@link MuxData}, the
 * playback from the player, and errors and ad events from the player's handlers. Without an
 * environment key in the data nothing is monitored.
 */
public class MuxStats {

    private final Context context;
    private final ExoPlayer player;
    @Nullable
    private final String correlationId;
    @Nullable
    private final PlaybackQuality playbackQuality;
    @Nullable
    private MuxStatsSdkMedia3<ExoPlayer> muxStats;

    public MuxStats(Context context, ExoPlayer player, MuxData muxData, @Nullable String correlationId,
                    @Nullable PlaybackQuality playbackQuality, String url) {
        this.context = context;
        this.player = player;
        this.correlationId = correlationId;
        this.playbackQuality = playbackQuality;
        // This may not start monitoring: without player data, videoChange returns before any SDK
        // object exists.
        videoChange(muxData, url);
    }

    /**
     * A new video on the same player; starts monitoring if the first data had no environment key.
     */
    public void videoChange(MuxData muxData, String url) {
        CustomerVideoData videoData = muxData.getCustomerVideoData(url);
        // The data-saver quality goes to Mux as the video variant name. It is skipped when there
        // is no video data or no quality.
        if (videoData != null && playbackQuality != null) videoData.setVideoVariantName(playbackQuality.name());
        // Once created, the SDK object is reused for every later video. Only the video data
        // changes.
        if (muxStats != null) {
            muxStats.videoChange(videoData);
            return;
        }
        CustomerPlayerData playerData = muxData.getCustomerPlayerData(context);
        // Null player data leaves muxStats null, which makes every other method do nothing. A
        // later videoChange tries again.
        if (playerData == null) return;
        muxStats = new MuxStatsSdkMedia3<>(context, player, playerData, videoData);
        // Set only here, when the SDK object is created. videoChange never sets it again.
        muxStats.setViewSessionId(correlationId);
    }

    public void setVideoSurfaceView(View videoSurfaceView) {
        if (muxStats != null) muxStats.setPlayerView(videoSurfaceView);
    }

    public void setDeviceOrientation(int deviceOrientation) {
        if (muxStats != null) muxStats.orientationChange(deviceOrientation);
    }

    public void handleError(PlaybackException error) {
        if (muxStats != null) muxStats.error(error.errorCode, error.getMessage());
    }

    public void handleAdEvent(DorisAdEvent adEvent) {
        // Mux receives the ad event by its enum name.
        if (muxStats != null) muxStats.adEvent(adEvent.event.name());
    }

    public void release() {
        if (muxStats != null) muxStats.release();
        // Nulling makes later calls do nothing and lets the next videoChange create a fresh SDK
        // object. A second release does nothing more.
        muxStats = null;
    }
}
