/*
 * Collects the shared builder settings plus an ad view provider and builds one IMA DAI player from
 * them. The setters and build may run only before the first build.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

/**
 * Builder for {@link ExoDorisImaDaiPlayer}.
 */
public class ExoDorisImaDaiBuilder extends ExoDorisBuilder {

    /**
     * Stays null until it is set, and then build fails its not-null check.
     */
    private AdViewProvider adViewProvider;

    public ExoDorisImaDaiBuilder(Context context) {
        super(context);
    }

    /**
     * Required: IMA draws its ad UI in the provider's ad view group.
     */
    public ExoDorisImaDaiBuilder setAdViewProvider(AdViewProvider adViewProvider) {
        // Settings are frozen once build has run.
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public ExoDorisImaDaiPlayer build() {
        Assertions.checkState(!buildCalled);
        // Marking the build done blocks every later setter and a second build.
        buildCalled = true;
        return new ExoDorisImaDaiPlayer(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, playbackQuality, plugins, surfaceView, buildParameters(),
                renderersFactory, clock, networkInterceptor, tracksPolicy, Assertions.checkNotNull(adViewProvider));
    }
}
