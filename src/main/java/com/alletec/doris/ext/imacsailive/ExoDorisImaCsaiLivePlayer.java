/*
 * Plays a live source and, when that source has a mid-roll ad tag, runs a second player for each
 * cue-out that the manifest signals. The instance registers itself as its own player listener so
 * it can watch SCTE-35 signal changes, and it still forwards every player and ad event to the
 * outer output. A cue-out mutes the content, swaps which surface is visible and loads the ad tag
 * on a newly built IMA CSAI player. A cue-in, a new load or release tears that player down and
 * restores volume and surfaces. Ad events of the break are re-tagged as live CSAI before they go
 * out.
 */
package com.alletec.doris.ext.imacsailive;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiPlayer;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

/**
 * Live player with IMA mid-roll ads: at a SCTE-35 cue-out of the live manifest the source's
 * mid-roll ad tag plays on the live ad surface, hosted by a silent item, then the slate loops until
 * the cue-in, while the content goes on muted behind them.
 */
public class ExoDorisImaCsaiLivePlayer extends ExoDorisImaCsaiPlayer implements DorisPlayerOutput {

    /**
     * Surface the ad player draws on during a break; when it is null, only the content surface
     * changes visibility.
     */
    @Nullable
    private final SurfaceView liveAdSurfaceView;
    /**
     * Outer listener, which is never null because it falls back to DUMMY_PLAYER_OUTPUT, so the
     * forwarding calls need no null check.
     */
    private DorisPlayerOutput output = DUMMY_PLAYER_OUTPUT;
    /**
     * Last loaded source. Its mid-roll ad tag decides whether SCTE-35 changes start breaks, and
     * its slate URI is read when a break starts.
     */
    @Nullable
    private Source source;
    /**
     * Player of the current break, non-null exactly while a break runs; endMidRoll uses this as
     * its guard.
     */
    @Nullable
    private ExoDoris adPlayer;

    public ExoDorisImaCsaiLivePlayer(Context context, boolean playWhenReady, String userAgent, int loadBufferMs, long httpTimeoutMs,
                                     long forwardIncrementMs, long rewindIncrementMs, boolean enableManifestScte35,
                                     PlaybackQuality playbackQuality, List<Plugin> plugins, SurfaceView surfaceView,
                                     DefaultTrackSelector.Parameters trackSelectorParameters, RenderersFactory renderersFactory,
                                     Clock clock, Interceptor networkInterceptor, TracksPolicy tracksPolicy,
                                     @Nullable SurfaceView liveAdSurfaceView, AdViewProvider adViewProvider) {
        super(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs, rewindIncrementMs,
                enableManifestScte35, playbackQuality, plugins, surfaceView, trackSelectorParameters, renderersFactory, clock,
                networkInterceptor, tracksPolicy, adViewProvider);
        this.liveAdSurfaceView = liveAdSurfaceView;
        // The player reports to this instance, which passes everything on to the outside listener.
        super.setDorisListener(this);
    }

    @Override
    public void setDorisListener(DorisPlayerOutput dorisPlayerOutput) {
        // Only the outer listener changes here; super's listener stays this instance, so signal
        // handling keeps working whatever the app sets.
        output = dorisPlayerOutput != null ? dorisPlayerOutput : DUMMY_PLAYER_OUTPUT;
    }

    @Override
    public void load(Source source, boolean resetPosition) {
        // Any running break ends before the old source reference is replaced.
        endMidRoll();
        this.source = source;
        super.load(source, resetPosition);
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        // Every event goes out first, including the signal changes that drive breaks.
        output.onPlayerEvent(event);
        Uri midRollAdTagUri = source == null ? null : source.getMidRollAdTagUri();
        // Signal changes are ignored while the source has no mid-roll ad tag.
        if (event.event == DorisPlayerEvent.Event.MANIFEST_SCTE35_SIGNAL_CHANGED && midRollAdTagUri != null) {
            // A cue-out during a break restarts it with a fresh ad player; any other signal change
            // ends it.
            if (event.details.scte35Signal.cueOut) startMidRoll(midRollAdTagUri);
            else endMidRoll();
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        output.onAdEvent(event);
    }

    @Override
    public void release() {
        // Releases the ad player and restores volume and surfaces before the content player is
        // released.
        endMidRoll();
        super.release();
    }

    private void startMidRoll(Uri midRollAdTagUri) {
        // A second cue-out without a cue-in replaces the running break instead of adding a second
        // ad player.
        endMidRoll();
        ExoDoris adPlayer = new ExoDorisImaCsaiBuilder(context).setAdViewProvider(adViewProvider).setSurfaceView(liveAdSurfaceView).build();
        this.adPlayer = adPlayer;
        // Source is non-null here, because the caller only runs with an ad tag read from it.
        Uri slateUri = source.getMidRollSlateUri();
        adPlayer.setDorisListener(new DorisPlayerOutput() {
            @Override
            public void onPlayerEvent(DorisPlayerEvent event) {
                // After the ads the slate fills the rest of the break.
                if (event.event == DorisPlayerEvent.Event.STATE_CHANGED && event.details.state == DorisPlayerEvent.State.ENDED
                        && slateUri != null && !slateUri.equals(adPlayer.getExoPlayer().getCurrentMediaItem().localConfiguration.uri)) {
                    // Repeat mode is set before the load so the slate loops for the rest of the
                    // break; the URI check above keeps the slate's own end from reloading it.
                    adPlayer.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ONE);
                    adPlayer.load(Source.fromUri(slateUri));
                }
            }

            @Override
            public void onAdEvent(DorisAdEvent event) {
                // Overwrites the ad type, then sends the event to the same outer output the
                // content player reports to.
                event.details.adType = DorisAdEvent.AdType.IMA_CSAI_LIVE;
                output.onAdEvent(event);
            }
        });
        // Content keeps playing but muted; endMidRoll sets the volume back to 1.
        getExoPlayer().setVolume(0f);
        showAdSurface(true);
        // The silent item carries the ad tag as its IMA CSAI properties, and its ENDED state
        // triggers the switch to the slate.
        adPlayer.load(new SourceBuilder().setUri(SourceBuilder.CSAI_SILENCE_URI)
                .setImaCsaiProperties(ImaCsaiProperties.from(midRollAdTagUri, null, null)).build());
    }

    private void endMidRoll() {
        // Does nothing without a break, so load, release and cue-ins outside a break leave volume
        // and surfaces alone.
        if (adPlayer == null) return;
        adPlayer.release();
        adPlayer = null;
        getExoPlayer().setVolume(1f);
        showAdSurface(false);
    }

    private void showAdSurface(boolean show) {
        // Null surfaces are skipped. A show of true makes the ad surface visible and the content
        // surface GONE, and false reverses both.
        if (liveAdSurfaceView != null) liveAdSurfaceView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (surfaceView != null) surfaceView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
