/*
 * Extends the base player with an IMA DAI path: a source with DAI properties builds a new wrapper,
 * and sources without them load directly. A player listener turns ID3 TXXX frames and emsg
 * messages into user text for the callback set through setExoDorisImaPlayerCallback. Seeks inside
 * the seekbar range go to that callback, converted to timeline time. Releasing the wrapper also
 * drops the callback, so metadata is no longer forwarded and seeks fall back to the base player.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

/**
 * Player for IMA DAI sources: a source with DAI properties starts an IMA stream request through
 * its {@link ExoDorisImaDaiWrapper}, which loads the stream IMA answers with. Seeks and the
 * stream's timed user text go to the wrapper.
 */
public class ExoDorisImaDaiPlayer extends ExoDoris {

    /**
     * Supplies the ad view group that each new wrapper receives.
     */
    private final AdViewProvider adViewProvider;
    /**
     * Reused period holder for getCurrentOffsetPositionMs, so no period is allocated per call.
     */
    private final Timeline.Period period = new Timeline.Period();
    /**
     * Current DAI wrapper; null before the first DAI load and after release.
     */
    @Nullable
    ExoDorisImaDaiWrapper wrapper;
    /**
     * While null, metadata is not forwarded and seeks go straight to the base player.
     */
    @Nullable
    private ExoDorisImaDaiPlayerCallback callback;

    public ExoDorisImaDaiPlayer(Context context, boolean playWhenReady, String userAgent, int loadBufferMs, long httpTimeoutMs,
                                long forwardIncrementMs, long rewindIncrementMs, boolean enableManifestScte35, PlaybackQuality playbackQuality,
                                List<Plugin> plugins, SurfaceView surfaceView, DefaultTrackSelector.Parameters trackSelectorParameters,
                                RenderersFactory renderersFactory, Clock clock, Interceptor networkInterceptor, TracksPolicy tracksPolicy,
                                AdViewProvider adViewProvider) {
        super(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs, rewindIncrementMs,
                enableManifestScte35, playbackQuality, plugins, surfaceView, trackSelectorParameters, renderersFactory, clock,
                networkInterceptor, tracksPolicy);
        this.adViewProvider = adViewProvider;
        // Added once in the constructor, so the listener outlives every wrapper and checks the
        // callback each time.
        getExoPlayer().addListener(new Player.Listener() {
            @Override
            public void onMetadata(Metadata metadata) {
                // The callback check sits in the loop condition, so no entry is read without a
                // receiver.
                for (int i = 0; callback != null && i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof TextInformationFrame && "TXXX".equals(((TextInformationFrame) entry).id)) {
                        // Only the first value of a TXXX frame is sent, and other ID3 frames are
                        // ignored.
                        callback.onUserTextReceived(((TextInformationFrame) entry).values.get(0));
                    } else if (entry instanceof EventMessage) {
                        // The emsg payload bytes are decoded with the platform's default charset.
                        callback.onUserTextReceived(new String(((EventMessage) entry).messageData));
                    }
                }
            }
        });
    }

    public void setExoDorisImaPlayerCallback(@Nullable ExoDorisImaDaiPlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * A source with DAI properties is requested from IMA; any other, like the stream IMA gives, is
     * loaded.
     */
    @Override
    public void load(Source source, boolean resetPosition) {
        ImaDaiProperties imaDaiProperties = source.getImaDaiProperties();
        if (imaDaiProperties == null) {
            // Plain sources skip the wrapper logic and keep the current wrapper.
            super.load(source, resetPosition);
            return;
        }
        // A new DAI source drops the previous wrapper and its callback first.
        releaseWrapper();
        String language = imaDaiProperties.getLanguage();
        wrapper = new ExoDorisImaDaiWrapper(context, this, adViewProvider.getAdViewGroup(),
                TextUtils.isEmpty(language) ? null : new ImaLanguage(language));
        wrapper.requestAndPlayAds(source, resetPosition);
    }

    /**
     * Seekbar positions go to the wrapper in timeline time, so it can hold them for ad tag
     * parameters or land on an unplayed ad break.
     */
    @Override
    public void seekTo(long positionMs) {
        // Without a callback, or for a position outside 0 to the duration, the base seek runs
        // unchanged.
        if (callback == null || positionMs < 0 || positionMs > getDuration()) {
            super.seekTo(positionMs);
            return;
        }
        // The current media item index goes along with the converted position, and the base seek
        // is not run here.
        callback.onSeek(getExoPlayer().getCurrentMediaItemIndex(), timelineConverter.scaleSeekbarToTimelineMs(positionMs));
    }

    /**
     * The position in the stream's period, which IMA's stream times refer to.
     */
    public long getCurrentOffsetPositionMs() {
        Timeline timeline = getExoPlayer().getCurrentTimeline();
        long positionMs = getExoPlayer().getCurrentPosition();
        // Subtracts the period's offset within its window. For example, a window position of 30000
        // ms with the period starting 100000 ms before the window (an offset of -100000) gives
        // 130000 ms. An empty timeline returns the raw position.
        return timeline.isEmpty() ? positionMs
                : positionMs - timeline.getPeriod(getExoPlayer().getCurrentPeriodIndex(), period).getPositionInWindowMs();
    }

    @Override
    public void replaceAdTagParameters(AdTagParameters adTagParameters, long validFrom, long validUntil) {
        // Without a wrapper, the parameters are dropped.
        if (wrapper != null) wrapper.replaceAdTagParameters(adTagParameters, validFrom, validUntil);
    }

    @Override
    public void release() {
        // The wrapper is released before the base player it was built around.
        releaseWrapper();
        super.release();
    }

    private void releaseWrapper() {
        // Guarded by the wrapper, so the callback is cleared only when a wrapper existed.
        if (wrapper != null) {
            wrapper.release();
            wrapper = null;
            callback = null;
        }
    }
}
