/*
 * Gives the media source factory of every source IMA local ad insertion. One ads loader serves all
 * ad tags and draws its UI through the ad view provider; it is made on the first source and reused
 * for later ones. The loader is attached to the underlying ExoPlayer, and it reports events and
 * errors through the DAI listener class, labeled as CSAI. release frees the loader before the base
 * player.
 */
package com.alletec.doris.ext.imacsai;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiListener;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;

import java.util.List;

import okhttp3.Interceptor;

/**
 * Player of IMA client-side ads: the pre-roll (or VMAP) ad tag of a source is played by IMA's ads
 * loader, joined to the source's media, in the provider's ad view group.
 */
public class ExoDorisImaCsaiPlayer extends ExoDoris {

    protected final AdViewProvider adViewProvider;
    @Nullable
    private ImaAdsLoader adsLoader;

    public ExoDorisImaCsaiPlayer(Context context, boolean playWhenReady, String userAgent, int loadBufferMs, long httpTimeoutMs,
                                 long forwardIncrementMs, long rewindIncrementMs, boolean enableManifestScte35,
                                 PlaybackQuality playbackQuality, List<Plugin> plugins, SurfaceView surfaceView,
                                 DefaultTrackSelector.Parameters trackSelectorParameters, RenderersFactory renderersFactory,
                                 Clock clock, Interceptor networkInterceptor, TracksPolicy tracksPolicy, AdViewProvider adViewProvider) {
        super(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs, rewindIncrementMs,
                enableManifestScte35, playbackQuality, plugins, surfaceView, trackSelectorParameters, renderersFactory, clock,
                networkInterceptor, tracksPolicy);
        this.adViewProvider = adViewProvider;
    }

    @Override
    protected DorisMediaSourceFactory buildMediaSourceFactory(Source source) {
        // Built only for the first source; later sources get the same loader.
        if (adsLoader == null) adsLoader = buildAdsLoader();
        // Copied to a local so the lambda can capture it; the lambda ignores the ads configuration
        // and returns this one loader for every tag.
        ImaAdsLoader loader = adsLoader;
        return super.buildMediaSourceFactory(source).setLocalAdInsertionComponents(adsConfiguration -> loader, adViewProvider);
    }

    @Override
    public void release() {
        // Freed before the base player's own release runs.
        if (adsLoader != null) adsLoader.release();
        super.release();
    }

    /**
     * An ads loader for this player, whose ad events and errors reach the player's ad handler.
     */
    private ImaAdsLoader buildAdsLoader() {
        ExoDorisImaDaiListener listener = new ExoDorisImaDaiListener(getAdHandler(), DorisAdEvent.AdType.IMA_CSAI);
        ImaAdsLoader adsLoader = new ImaAdsLoader.Builder(context)
                .setAdEventListener(event -> listener.onAdEvent(event, null))
                .setAdErrorListener(listener::onAdError)
                .build();
        // Media3's IMA loader must know its player before the media source with ads is prepared.
        adsLoader.setPlayer(getExoPlayer());
        return adsLoader;
    }
}
