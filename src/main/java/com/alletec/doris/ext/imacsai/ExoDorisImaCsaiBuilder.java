package com.alletec.doris.ext.imacsai;

import android.content.Context;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;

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
        // Setters are refused once build has been called.
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public ExoDoris build() {
        Assertions.checkState(!buildCalled);
        // Set before the player is made, so a second build fails the check above.
        buildCalled = true;
        // checkNotNull fails when setAdViewProvider wasn't called.
        return new ExoDorisImaCsaiPlayer(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, playbackQuality, plugins, surfaceView, buildParameters(), renderersFactory,
                clock, networkInterceptor, tracksPolicy, Assertions.checkNotNull(adViewProvider));
    }
}
