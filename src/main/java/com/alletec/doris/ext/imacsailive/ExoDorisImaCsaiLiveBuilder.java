package com.alletec.doris.ext.imacsailive;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

/**
 * Builder for {@link ExoDorisImaCsaiLivePlayer}, which plays IMA mid-roll ads in live streams.
 */
public class ExoDorisImaCsaiLiveBuilder extends ExoDorisBuilder {

    /**
     * Null is allowed.
     */
    @Nullable
    private SurfaceView liveAdSurfaceView;
    /**
     * Required: build fails without it.
     */
    private AdViewProvider adViewProvider;

    public ExoDorisImaCsaiLiveBuilder(Context context) {
        super(context);
    }

    /**
     * The surface the mid-roll ads are drawn on, while the main surface is left to the content.
     */
    public ExoDorisImaCsaiLiveBuilder setLiveAdSurfaceView(@Nullable SurfaceView liveAdSurfaceView) {
        // Setters are refused once build has been called.
        Assertions.checkState(!buildCalled);
        this.liveAdSurfaceView = liveAdSurfaceView;
        return this;
    }

    /**
     * Required: IMA draws its ad UI in the provider's ad view group.
     */
    public ExoDorisImaCsaiLiveBuilder setAdViewProvider(AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    /**
     * The manifest's SCTE-35 markers are always read: their cue-outs start the mid-rolls.
     */
    @Override
    public ExoDorisImaCsaiLivePlayer build() {
        Assertions.checkState(!buildCalled);
        // Set before the player is made, so a second build fails the check above.
        buildCalled = true;
        // true replaces whatever the base builder holds for the SCTE-35 setting; checkNotNull
        // fails when setAdViewProvider wasn't called.
        return new ExoDorisImaCsaiLivePlayer(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, true, playbackQuality, plugins, surfaceView, buildParameters(), renderersFactory, clock,
                networkInterceptor, tracksPolicy, liveAdSurfaceView, Assertions.checkNotNull(adViewProvider));
    }
}
