package com.alletec.doris.ext.imacsai;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.ima.ImaAdsLoader;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiListener;
import com.alletec.doris.source.DorisMediaSourceFactory;

/**
 * Builder for a player of IMA client-side ads: the pre-roll (or VMAP) ad tag of a source is played
 * by IMA's ads loader, joined to the source's media.
 */
public class ExoDorisImaCsaiBuilder extends ExoDorisBuilder {

    private AdViewProvider adViewProvider;

    public ExoDorisImaCsaiBuilder(Context context) {
        super(context);
    }

    /**
     * Required: IMA draws its ad UI in the provider's ad view group.
     */
    public ExoDorisImaCsaiBuilder setAdViewProvider(AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public ExoDoris build() {
        Assertions.checkState(!buildCalled);
        buildCalled = true;
        AdViewProvider adViewProvider = Assertions.checkNotNull(this.adViewProvider);
        return new ExoDoris(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs, rewindIncrementMs,
                enableManifestScte35, playbackQuality, plugins, surfaceView, buildParameters(), renderersFactory, clock,
                networkInterceptor, tracksPolicy) {
            @Nullable
            private ImaAdsLoader adsLoader;

            @Override
            protected DorisMediaSourceFactory buildMediaSourceFactory(Source source) {
                if (adsLoader == null) {
                    adsLoader = buildAdsLoader(context, this, DorisAdEvent.AdType.IMA_CSAI);
                }
                ImaAdsLoader loader = adsLoader;
                return super.buildMediaSourceFactory(source).setLocalAdInsertionComponents(adsConfiguration -> loader, adViewProvider);
            }

            @Override
            public void release() {
                if (adsLoader != null) adsLoader.release();
                super.release();
            }
        };
    }

    /**
     * An ads loader for the player, whose ad events and errors reach the player's ad handler.
     */
    public static ImaAdsLoader buildAdsLoader(Context context, ExoDoris player, DorisAdEvent.AdType adType) {
        ExoDorisImaDaiListener listener = new ExoDorisImaDaiListener(player.getAdHandler(), adType);
        ImaAdsLoader adsLoader = new ImaAdsLoader.Builder(context)
                .setAdEventListener(event -> listener.onAdEvent(event, null))
                .setAdErrorListener(listener::onAdError)
                .build();
        adsLoader.setPlayer(player.getExoPlayer());
        return adsLoader;
    }
}
