/*
 * Collects the base Doris settings plus an ad view provider and ad overlay labels, then passes all
 * of them to one ExoDorisYoSsaiPlayer. Each setter and build() checks buildCalled, so
 * configuration is only possible before the single build call.
 */
package com.alletec.doris.ext.yossai;

import android.content.Context;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

/**
 * Builder for a player that runs streams through a Velnodex server-side ad session and draws an ad
 * overlay.
 */
public final class ExoDorisYoSsaiBuilder extends ExoDorisBuilder {

    private AdViewProvider adViewProvider;
    private YoSsaiAdLabels adLabels = new YoSsaiAdLabels();

    public ExoDorisYoSsaiBuilder(final Context context) {
        super(context);
    }

    /**
     * The player constructor reads the ad view group from this provider, so it has to be set
     * before build().
     */
    public ExoDorisYoSsaiBuilder setAdViewProvider(final AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    /**
     * Starts as a default instance whose getters fall back to built-in texts.
     */
    public ExoDorisYoSsaiBuilder setAdLabels(final YoSsaiAdLabels adLabels) {
        Assertions.checkState(!buildCalled);
        this.adLabels = adLabels;
        return this;
    }

    @Override
    public ExoDorisYoSsaiPlayer build() {
        Assertions.checkState(!buildCalled);
        // Once this is true, any later setter or a second build() fails its state check.
        buildCalled = true;
        return new ExoDorisYoSsaiPlayer(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, playbackQuality, plugins, surfaceView, buildParameters(),
                renderersFactory, clock, networkInterceptor, tracksPolicy, adViewProvider, adLabels);
    }

}
