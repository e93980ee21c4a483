package com.alletec.doris.clipinsertion;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

import javax.annotation.Nullable;

/**
 * A builder for {@link ExoDorisClipInsertionPlayer} instances.
 */
public class ExoDorisClipInsertionBuilder extends ExoDorisBuilder {

    @Nullable
    private SurfaceView clipSurfaceView;

    public ExoDorisClipInsertionBuilder(Context context) {
        super(context);
    }

    /**
     * Sets the {@link SurfaceView} on which the Clip Insertion is displayed.
     *
     * @param clipSurfaceView The {@link SurfaceView} for the Clip Insertion
     * @return This builder
     */
    public ExoDorisClipInsertionBuilder setClipSurfaceView(@Nullable SurfaceView clipSurfaceView) {
        this.clipSurfaceView = clipSurfaceView;
        return this;
    }

    /**
     * Builds {@link ExoDorisClipInsertionPlayer} configured with the given arguments.
     */
    @Override
    public ExoDorisClipInsertionPlayer build() {
        // A builder yields one player only; a second build() call fails this state check rather
        // than creating a player that shares the same configured objects.
        Assertions.checkState(!buildCalled);
        buildCalled = true;
        // clipSurfaceView is passed last and may be null, in which case clip playback shows on no
        // dedicated surface and only the main surface is hidden.
        return new ExoDorisClipInsertionPlayer(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs,
                forwardIncrementMs, rewindIncrementMs, enableManifestScte35, playbackQuality,
                plugins, surfaceView, buildParameters(), renderersFactory, clock, networkInterceptor, tracksPolicy,
                clipSurfaceView);
    }
}
