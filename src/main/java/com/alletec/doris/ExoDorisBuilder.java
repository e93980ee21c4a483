/*
 * Collects player configuration for an ExoDoris instance through chainable setters, starting from
 * defaults set in the constructor and handing everything to the ExoDoris constructor in build().
 * Most setters ignore null, empty or non-positive input, so the earlier value stays. Video size,
 * frame rate, bitrate and language limits go into one lazily created track-selector parameters
 * builder, which is only built if something touched it. The buildCalled flag makes the builder
 * single-use: once build() runs, every setter and build() itself fail Assertions.checkState with
 * an IllegalStateException.
 */
package com.alletec.doris;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

public class ExoDorisBuilder {
    /**
     * Named defaults in milliseconds: 6000 ms is six seconds and 30000 ms is thirty seconds.
     */
    private static final long DEFAULT_HTTP_TIMEOUT_MS = 6000;
    private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = 30000;
    private static final long DEFAULT_REWIND_INCREMENT_MS = 30000;
    protected final Context context;
    protected boolean playWhenReady;
    protected String userAgent;
    protected int loadBufferMs;
    protected long httpTimeoutMs;
    protected long forwardIncrementMs;
    protected long rewindIncrementMs;
    /**
     * Stays at Java's default of false unless setEnableManifestScte35 is called.
     */
    protected boolean enableManifestScte35;
    /**
     * Fields that the constructor does not set stay null until a setter receives a usable value,
     * and are then passed to ExoDoris as null.
     */
    protected List<Plugin> plugins;
    protected SurfaceView surfaceView;
    protected PlaybackQuality playbackQuality;
    /**
     * Either created on demand by getParametersBuilder or supplied whole by setParamsBuilder.
     */
    protected DefaultTrackSelector.Parameters.Builder parametersBuilder;
    protected RenderersFactory renderersFactory;
    protected Clock clock;
    protected Interceptor networkInterceptor;
    protected TracksPolicy tracksPolicy;
    /**
     * Becomes true once build() runs, and guards every setter so a built builder cannot be
     * changed.
     */
    protected boolean buildCalled;

    public ExoDorisBuilder(Context context) {
        this.context = context;
        playWhenReady = Constants.DEFAULT_PLAY_WHEN_READY;
        // Util.getUserAgent combines the given default name with details taken from the context;
        // setUserAgent can replace the result.
        userAgent = Util.getUserAgent(context, Constants.DEFAULT_USER_AGENT);
        loadBufferMs = Constants.LOAD_CONTROL_BUFFER_MS;
        httpTimeoutMs = DEFAULT_HTTP_TIMEOUT_MS;
        forwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
        rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;
        buildCalled = false;
    }

    public ExoDorisBuilder setPlayWhenReady(boolean playWhenReady) {
        // Throws IllegalStateException once build() has been called; the same check opens each
        // setter.
        Assertions.checkState(!buildCalled);
        this.playWhenReady = playWhenReady;
        return this;
    }

    public ExoDorisBuilder setUserAgent(String userAgent) {
        Assertions.checkState(!buildCalled);
        // Null or empty strings are ignored, keeping the default agent.
        if (!TextUtils.isEmpty(userAgent)) this.userAgent = userAgent;
        return this;
    }

    public ExoDorisBuilder setLoadBufferMs(int loadBufferMs) {
        Assertions.checkState(!buildCalled);
        // Zero or negative values keep the previous value; the timeout and the seek increments
        // below follow the same rule.
        if (loadBufferMs > 0) this.loadBufferMs = loadBufferMs;
        return this;
    }

    public ExoDorisBuilder setHttpTimeoutMs(long httpTimeoutMs) {
        Assertions.checkState(!buildCalled);
        if (httpTimeoutMs > 0) this.httpTimeoutMs = httpTimeoutMs;
        return this;
    }

    public ExoDorisBuilder setForwardIncrementMs(long forwardIncrementMs) {
        Assertions.checkState(!buildCalled);
        if (forwardIncrementMs > 0) this.forwardIncrementMs = forwardIncrementMs;
        return this;
    }

    public ExoDorisBuilder setRewindIncrementMs(long rewindIncrementMs) {
        Assertions.checkState(!buildCalled);
        if (rewindIncrementMs > 0) this.rewindIncrementMs = rewindIncrementMs;
        return this;
    }

    public ExoDorisBuilder setEnableManifestScte35(boolean enableManifestScte35) {
        Assertions.checkState(!buildCalled);
        this.enableManifestScte35 = enableManifestScte35;
        return this;
    }

    public ExoDorisBuilder setPlugins(@Nullable List<Plugin> plugins) {
        Assertions.checkState(!buildCalled);
        // A null or empty list is ignored, so plugins stays null rather than empty when nothing
        // usable was given.
        if (plugins!= null && plugins.size() > 0) this.plugins = plugins;
        return this;
    }

    public ExoDorisBuilder setSurfaceView(@Nullable SurfaceView surfaceView) {
        Assertions.checkState(!buildCalled);
        if (surfaceView != null) this.surfaceView = surfaceView;
        return this;
    }


    /**
     * Replaces any builder already created, so size, bitrate or language limits set earlier
     * through getParametersBuilder are lost; call this before those setters.
     */
    public ExoDorisBuilder setParamsBuilder(@Nullable DefaultTrackSelector.Parameters.Builder parametersBuilder) {
        Assertions.checkState(!buildCalled);
        if (parametersBuilder != null) this.parametersBuilder = parametersBuilder;
        return this;
    }

    /**
     * A non-positive side means unbounded: width 1280 and height 0 become setMaxVideoSize(1280,
     * Integer.MAX_VALUE). If both sides are non-positive, nothing changes and no parameters
     * builder is created.
     */
    public ExoDorisBuilder setMaxVideoSize(int width, int height) {
        Assertions.checkState(!buildCalled);
        if (width > 0 || height > 0) {
            getParametersBuilder().setMaxVideoSize(
                    (width <= 0 ? Integer.MAX_VALUE : width),
                    (height <= 0 ? Integer.MAX_VALUE : height)
            );
        }
        return this;
    }

    public ExoDorisBuilder setMaxVideoFrameRate(int frameRate) {
        Assertions.checkState(!buildCalled);
        // Non-positive values are ignored without creating the parameters builder.
        if (frameRate > 0) getParametersBuilder().setMaxVideoFrameRate(frameRate);
        return this;
    }

    public ExoDorisBuilder setMaxVideoBitrate(int bitRate) {
        Assertions.checkState(!buildCalled);
        if (bitRate > 0) getParametersBuilder().setMaxVideoBitrate(bitRate);
        return this;
    }

    public ExoDorisBuilder setMinVideoBitrate(int bitRate) {
        Assertions.checkState(!buildCalled);
        if (bitRate > 0) getParametersBuilder().setMinVideoBitrate(bitRate);
        return this;
    }

    /**
     * Unlike the other reference setters, this one accepts null, which clears any earlier quality.
     */
    public ExoDorisBuilder setPlaybackQuality(PlaybackQuality playbackQuality) {
        Assertions.checkState(!buildCalled);
        this.playbackQuality = playbackQuality;
        return this;
    }

    public ExoDorisBuilder setPreferredAudioLanguage(@Nullable String language) {
        Assertions.checkState(!buildCalled);
        // A null or empty language leaves the preference untouched.
        if (!TextUtils.isEmpty(language)) getParametersBuilder().setPreferredAudioLanguage(language);
        return this;
    }

    public ExoDorisBuilder setPreferredTextLanguage(@Nullable String language) {
        Assertions.checkState(!buildCalled);
        if (!TextUtils.isEmpty(language)) getParametersBuilder().setPreferredTextLanguage(language);
        return this;
    }

    /**
     * Creates the parameters builder from the context on first use, so every track-limit setter
     * writes into the same instance.
     */
    protected DefaultTrackSelector.Parameters.Builder getParametersBuilder() {
        if (parametersBuilder == null) parametersBuilder = new DefaultTrackSelector.Parameters.Builder(context);
        return parametersBuilder;
    }

    /**
     * Returns null when neither a limit setter nor setParamsBuilder ran, so ExoDoris receives no
     * parameters instead of defaults.
     */
    @Nullable
    protected DefaultTrackSelector.Parameters buildParameters() {
        return this.parametersBuilder == null ? null : this.parametersBuilder.build();
    }

    public ExoDorisBuilder setRenderersFactory(@Nullable RenderersFactory renderersFactory) {
        Assertions.checkState(!buildCalled);
        if (renderersFactory != null) this.renderersFactory = renderersFactory;
        return this;
    }

    public ExoDorisBuilder setClock(@Nullable Clock clock) {
        Assertions.checkState(!buildCalled);
        if (clock != null) this.clock = clock;
        return this;
    }

    public ExoDorisBuilder setNetworkInterceptor(@Nullable Interceptor networkInterceptor) {
        Assertions.checkState(!buildCalled);
        if (networkInterceptor != null) this.networkInterceptor = networkInterceptor;
        return this;
    }

    public ExoDorisBuilder setTracksPolicy(@Nullable TracksPolicy tracksPolicy) {
        Assertions.checkState(!buildCalled);
        if (tracksPolicy != null) this.tracksPolicy = tracksPolicy;
        return this;
    }

    /**
     * The flag is set before constructing, so a second build() fails the check; parameters are
     * built here, at the last moment, so every earlier limit is included.
     */
    public ExoDoris build() {
        Assertions.checkState(!buildCalled);
        buildCalled = true;
        return new ExoDoris(
                context,
                playWhenReady,
                userAgent,
                loadBufferMs,
                httpTimeoutMs,
                forwardIncrementMs,
                rewindIncrementMs,
                enableManifestScte35,
                playbackQuality,
                plugins,
                surfaceView,
                buildParameters(),
                renderersFactory,
                clock,
                networkInterceptor,
                tracksPolicy
        );
    }
}
