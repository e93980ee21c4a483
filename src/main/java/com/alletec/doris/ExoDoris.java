/*
 * Wraps an ExoPlayer and the components around it behind the Doris player interface: the
 * constructor builds the renderers, the track selector, the load control, the bandwidth meter and
 * the handlers, then creates the player and the media session. Each load(Source) call runs the
 * same sequence: set the limited seek range and resume position, reattach the output plugin, set
 * up or release Mux stats, build a data source factory (offline or OkHttp), start preview
 * thumbnails, and then prepare a media source. The TimelineConverter is shared by the position,
 * duration and seek methods, so the seekbar values callers see can differ from the player's own
 * timeline values. release() tears the objects down in reverse: the listener, then Mux stats, then
 * the plugin, the preview, the player and the session.
 */
package com.alletec.doris;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.session.ext.MediaSessionConnector;

import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.alletec.doris.analytics.MuxData;
import com.alletec.doris.analytics.MuxStats;
import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.analytics.PlaybackStatsProvider;
import com.alletec.doris.datasaver.DataSaverUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.internal.DorisAdHandler;
import com.alletec.doris.internal.ManifestScte35Handler;
import com.alletec.doris.internal.MultiKeyTracksHandler;
import com.alletec.doris.internal.PlaybackErrorHandler;
import com.alletec.doris.internal.ResumePositionHandler;
import com.alletec.doris.internal.TimelineConverter;
import com.alletec.doris.internal.TrackPolicyHandler;
import com.alletec.doris.internal.preview.BIFReader;
import com.alletec.doris.internal.preview.PreviewProvider;
import com.alletec.doris.internal.preview.VttThumbnailExtractor;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.alletec.doris.upstream.DorisOkhttpHelper;
import com.alletec.doris.util.DorisEventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Doris player implementation for Exoplayer
 */
public class ExoDoris implements DorisPlayer, DorisPlayerMuxIntegration {

    public static final boolean PRIORITIZE_RESUME_POSITION_OVER_LIMITED_RANGE = true;

    /**
     * A live item whose duration is longer than this (120000 ms) is reported as LIVE_WITH_DVR
     * rather than LIVE by getCurrentVideoType.
     */
    public static final long MIN_LENGTH_OF_DVR_MS = 2 * 60 * 1000L;

    /**
     * No-op output that stands in whenever setDorisListener receives null, so the output field
     * itself is not left null.
     */
    public static final DorisPlayerOutput DUMMY_PLAYER_OUTPUT = new DorisPlayerOutput() { };

    // Output
    private DorisPlayerOutput output;
    /**
     * Recreated on every load by attachOutputPlugin and registered as both a Player listener and
     * an AnalyticsListener on the player.
     */
    private DorisPlayerOutputPlugin outputPlugin;

    // Start params
    protected final SurfaceView surfaceView;
    protected final Context context;
    private final List<Plugin> plugins;
    /**
     * Used as both the minimum and the maximum buffer duration in buildLoadControl.
     */
    private final int loadBufferMs;
    /**
     * Applied to the OkHttp connect, read and write timeouts only when greater than zero;
     * otherwise the OkHttp defaults remain.
     */
    private final long httpTimeoutMs;

    // Core components
    private ExoPlayer player;
    private final RenderersFactory renderersFactory;
    private final ExoDorisTrackSelector trackSelector;
    private final DefaultLoadControl loadControl;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final Clock clock;
    private final Interceptor interceptor;
    private DataSource.Factory dataSourceFactory;
    private final DorisEventLogger exoEventLogger;

    // MediaSession
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;

    // Handlers
    protected final TimelineConverter timelineConverter;
    protected final ResumePositionHandler resumeHandler;
    protected final PlaybackErrorHandler errorHandler;
    protected final DorisAdHandler adHandler;
    protected final ManifestScte35Handler manifestScte35Handler;
    protected final MultiKeyTracksHandler multiKeyTracksHandler;
    protected final TrackPolicyHandler trackPolicyHandler;
    private final PlaybackStatsProvider playbackStatsProvider;

    // MuxStats
    private MuxStats muxStats;

    /**
     * Fallback returned by getMuxStats when this player has not created its own MuxStats.
     */
    private MuxStats reuseMuxStats;
    protected final String userAgent;

    //Preview image provider
    private PreviewProvider previewProvider;

    //with the help of this object we could save bandwidth if any
    private PlaybackQuality playbackQuality;

    // Helper
    protected final Timeline.Window window;


    public ExoDoris(Context context, boolean playWhenReady, String userAgent, int loadBufferMs, long httpTimeoutMs, long seekForwardIncrementMs,
             long seekBackIncrementMs, boolean enableScte35, PlaybackQuality playbackQuality, List<Plugin> plugins, SurfaceView surfaceView, DefaultTrackSelector.Parameters trackSelectorParameters,
             RenderersFactory renderersFactory, Clock clock, Interceptor interceptor, TracksPolicy tracksPolicy) {
        // Assignment order matters here: playbackQuality and trackPolicyHandler are read by
        // buildTrackSelector, so both must be set before the track selector is built.
        this.context = context;
        this.plugins = plugins;
        this.surfaceView = surfaceView;
        this.userAgent = userAgent;
        this.loadBufferMs = loadBufferMs;
        this.httpTimeoutMs = httpTimeoutMs;
        this.exoEventLogger = new DorisEventLogger();
        this.playbackQuality=playbackQuality;

        // TrackPolicyHandler
        this.trackPolicyHandler = new TrackPolicyHandler(tracksPolicy);

        // Create core components
        this.renderersFactory = renderersFactory != null ? renderersFactory : buildRenderersFactory(context);
        // buildTrackSelector reads this.playbackQuality and trackPolicyHandler, so it has to run
        // after both are assigned above.
        this.trackSelector = buildTrackSelector(context, trackSelectorParameters);
        this.loadControl = buildLoadControl();
        this.bandwidthMeter = buildBandWidthMeter(context);
        this.clock = clock != null ? clock : Clock.DEFAULT;
        this.interceptor = interceptor;

        // Create handlers
        timelineConverter = new TimelineConverter();
        resumeHandler = new ResumePositionHandler(this);
        errorHandler = new PlaybackErrorHandler(this);
        adHandler = new DorisAdHandler();
        manifestScte35Handler = new ManifestScte35Handler(enableScte35);

        // Helper
        window = new Timeline.Window();

        // Empty listener will be overriden later
        setDorisListener(null);

        // The player must exist before the two handlers below, because both are constructed around
        // it.
        initializePlayer(context, playWhenReady, seekForwardIncrementMs, seekBackIncrementMs);

        multiKeyTracksHandler = new MultiKeyTracksHandler(player);
        playbackStatsProvider = new PlaybackStatsProvider(player);
    }

    private void initializePlayer(Context context, boolean playWhenReady, long seekForwardIncrementMs,
                                  long seekBackIncrementMs) {
       // Every core component built in the constructor is injected here, so the player shares the
       // same bandwidth meter that the OkHttp data source later reports transfers to.
       player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setSeekForwardIncrementMs(seekForwardIncrementMs)
                .setSeekBackIncrementMs(seekBackIncrementMs)
                .setClock(clock)
                .build();

        if(surfaceView != null) player.setVideoSurfaceView(surfaceView);
        // The media session is tagged with the app package name and made active at once, so
        // media-button and system controls reach the player straight after construction.
        mediaSession = new MediaSessionCompat(context, context.getPackageName());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(player);

        mediaSession.setActive(true);
        player.addAnalyticsListener(exoEventLogger);
        // Passing true lets ExoPlayer request and give up audio focus by itself.
        player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
        player.setPlayWhenReady(playWhenReady);

    }

    /**
     * Detaches any earlier plugin first, so a repeated load never leaves two plugins or duplicate
     * stats listeners registered on the player.
     */
    private void attachOutputPlugin(Source source) {
        detachOutputPlugin();
        outputPlugin = new DorisPlayerOutputPlugin(this, output, plugins);
        outputPlugin.onPreparing();
        // Stats are reset for the new URL before the provider is added back as an analytics
        // listener, so the first events of this load count toward the new media.
        playbackStatsProvider.onPrepareMedia(source.getUrl());
        player.addListener(outputPlugin);
        player.addAnalyticsListener(outputPlugin);
        player.addAnalyticsListener(playbackStatsProvider);
    }

    /**
     * Also calls onRelease on the old plugin; when no plugin was ever attached, the stats provider
     * is left untouched as well.
     */
    private void detachOutputPlugin() {
        if (outputPlugin != null) {
            outputPlugin.onRelease();
            player.removeListener(outputPlugin);
            player.removeAnalyticsListener(outputPlugin);
            player.removeAnalyticsListener(playbackStatsProvider);
        }
    }

    private RenderersFactory buildRenderersFactory(Context context) {
        // Side-loaded subtitles load as single samples, which stock media3 decodes only with legacy
        // decoding (parsed while loading, one selected while its load is cancelled fails in media3 1.8).
        return new DefaultRenderersFactory(context) {
            @Override
            protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
                                              int extensionRendererMode, ArrayList<Renderer> out) {
                // super.buildTextRenderers is not called, so this single legacy-decoding renderer
                // replaces the default text renderer list.
                TextRenderer textRenderer = new TextRenderer(output, outputLooper);
                textRenderer.experimentalSetLegacyDecodingEnabled(true);
                out.add(textRenderer);
            }
        };
    }

    private ExoDorisTrackSelector buildTrackSelector(Context context,
                                                     DefaultTrackSelector.Parameters trackSelectorParameters) {
        ExoDorisTrackSelector ts = new ExoDorisTrackSelector(
                context, buildExoTrackSelectionFactory(), trackPolicyHandler);
        ts.setParameters(
                trackSelectorParameters != null ? trackSelectorParameters : buildTrackSelectorParameters(context));

        // When data saving applies, video is capped at 1500000 bit/s on top of whichever
        // parameters were chosen above.
        if(DataSaverUtils.shouldCapBandwidth(context,this.playbackQuality))
        {
            DefaultTrackSelector.Parameters.Builder builder= ts.buildUponParameters();
            builder.setMaxVideoBitrate(1500000);
            ts.setParameters(builder);
        }

        return ts;
    }

    private ExoTrackSelection.Factory buildExoTrackSelectionFactory() {
        // Tuning for adaptive switching: how long to buffer before raising quality, before
        // lowering it, how much to keep after a discard, and what share of measured bandwidth to
        // use.
        return new AdaptiveTrackSelection.Factory(Constants.MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                Constants.MAX_DURATION_FOR_QUALITY_DECREASE_MS, Constants.MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
                Constants.BANDWIDTH_FRACTION);
    }

    private DefaultTrackSelector.Parameters buildTrackSelectorParameters(Context context) {
        return new DefaultTrackSelector.Parameters.Builder(context).build();
    }

    private DefaultLoadControl buildLoadControl() {
        // Minimum and maximum buffer are the same value, so the loader aims at one fixed buffer
        // length: with loadBufferMs 30000 it fills to about 30 s and no further.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        loadBufferMs,
                        loadBufferMs,
                        Constants.LOAD_CONTROL_START_BUFFER_MS,
                        Constants.LOAD_CONTROL_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
    }

    private DefaultBandwidthMeter buildBandWidthMeter(Context context) {
        return new DefaultBandwidthMeter.Builder(context)
                .build();
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public ExoDoris stopEventLogger() {
        player.removeAnalyticsListener(exoEventLogger);
        return this;
    }

    public DorisAdHandler getAdHandler() {
        return adHandler;
    }

    public MuxStats getMuxStats() {
        // Prefers the instance created by setupMuxStats and falls back to the injected reuse
        // instance, so callers get null only when neither one exists.
        return muxStats != null ? muxStats : reuseMuxStats;
    }

    public void setReuseMuxStats(MuxStats reuseMuxStats) {
        this.reuseMuxStats = reuseMuxStats;
    }

    public ExoDorisForwardPlayer createForwardPlayer() {
        return new ExoDorisForwardPlayer(this);
    }

    @Override
    public ExoPlayer getExoPlayer() {
        return player;
    }

    @Override
    public ExoDorisTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Override
    public void load(Source source) {
        load(source, true);
    }

    @Override
    public void load(Source source, boolean resetPosition) {
        // Order matters: the resume position set by initialLimitedRangeAndResume is read when
        // resetPosition is computed, and the data source factory must exist before the preview
        // extractor and the media source factory use it.
        exoEventLogger.onLoadSource(source);

        initialLimitedRangeAndResume(source);
        attachOutputPlugin(source);
        initializeMuxStats(source);
        initializeDataSourceFactory(source);
        initializePreview(source);

        // Reset position to default if there is no resume position
        resetPosition = resetPosition && resumeHandler.hasNoResumePosition();
        resumeHandler.maybeSeekToResume();
        multiKeyTracksHandler.reset();

        MediaSource mediaSource = buildMediaSourceFactory(source)
                .createMediaSource(source.getMediaItem());

        player.setMediaSource(mediaSource, resetPosition);
        player.prepare();
    }

    public void prepare() {
        player.prepare();
    }

    @Override
    public int getPlaybackState() {
        // Player state goes through the converter, so an item played in a limited range can report
        // a different state than the raw ExoPlayer state.
        return timelineConverter.scalePlaybackState(player.getPlaybackState());
    }

    @Override
    public long getCurrentPosition() {
        return timelineConverter.scaleTimelineToSeekbarMs(player.getCurrentPosition());
    }

    @Override
    public long getBufferedPosition() {
        return timelineConverter.scaleTimelineToSeekbarMs(player.getBufferedPosition());
    }

    @Override
    public long getDuration() {
        return timelineConverter.scaleDurationToSeekbarMs(player.getDuration());
    }

    @Override
    public long getWindowStartTime() {
        // Adds the timeline offset that seekbar zero maps to, so a limited range that starts later
        // in the window also moves the reported start time; C.TIME_UNSET is passed through
        // unchanged.
        long windowStartTime = getWindowStartTimeInTimeline();
        if (windowStartTime != C.TIME_UNSET) {
            windowStartTime += timelineConverter.scaleSeekbarToTimelineMs(0L);
        }
        return windowStartTime;
    }

    /**
     * {@code windowStartTimeMs} of the current window, not adjusted with {@link TimelineConverter}
     */
    public long getWindowStartTimeInTimeline() {
        // An empty timeline means nothing is prepared yet, so C.TIME_UNSET is returned instead of
        // reading a window.
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return C.TIME_UNSET;
        }
        timeline.getWindow(player.getCurrentMediaItemIndex(), window);
        return window.windowStartTimeMs;
    }

    @Override
    public boolean isPlayingAd() {
        // True when either ExoPlayer is inside an inserted ad or the Doris ad handler reports one.
        return player.isPlayingAd() || adHandler.isPlayingAd();
    }

    protected final long getResumePosition(Source source) {
        // An explicit resume position on the source takes precedence; otherwise the limited
        // range's start may be used.
        return source.hasResumePosition() ? source.getResumePosition()
                : getLimitedStartPosition(source);
    }

    /**
     * Gives the range start only for live-as-VOD ranges or ranges flagged seek-to-start; in every
     * other case, including no range at all, it gives C.INDEX_UNSET.
     */
    private long getLimitedStartPosition(Source source) {
        LimitedSeekRange limitedSeekRange = source.getLimitedSeekRange();
        if (limitedSeekRange == null) return C.INDEX_UNSET;
        if (LimitedSeekRange.isUseLiveAsVod(limitedSeekRange) || limitedSeekRange.isSeekToStart()) {
            return limitedSeekRange.getStartTimeMs();
        }
        return C.INDEX_UNSET;
    }

    /**
     * 1. sets LimitedSeekRange (I.e. for LiveAsVod streams)
     * 2. sets ResumePosition
     */
    private void initialLimitedRangeAndResume(Source source) {
        // Set limited seek range and resume position
        timelineConverter.setLimitedSeekRange(source.getLimitedSeekRange());
        // Runs after the converter has the new range, so a start position taken from the range
        // matches the converter state.
        resumeHandler.setResumePosition(getResumePosition(source));
    }

    /**
     * If MuxProperties is present, initialize muxStats or change video
     */
    protected void initializeMuxStats(Source source) {
        // Setup MuxStats if MuxProperties are set
        Source.MuxProperties muxProperties = source.getMuxProperties();
        // Without Mux properties, any MuxStats from an earlier load is released, so stats are not
        // carried over to a source that did not ask for them.
        if (muxProperties != null) {
            setupMuxStats(
                    muxProperties.getMuxData(),
                    muxProperties.getVideoSurfaceView(),
                    muxProperties.getCorrelationId(),
                    muxProperties.getPlaybackQuality(),
                    source.getUrl()
            );
        } else {
            releaseMuxStats();
        }
    }

    private void setupMuxStats(MuxData muxData, View videoSurfaceView, String correlationId, PlaybackQuality playbackQuality, String videoUrl) {
        // MuxStats is created only once per player and wired into the error and ad handlers; later
        // loads reuse it through videoChange with the new data and URL.
        boolean created = false;
        if (this.muxStats == null) {

            this.muxStats = new MuxStats(this.context,this.player, muxData,correlationId,playbackQuality, videoUrl);
            this.errorHandler.setMuxStats(this.muxStats);
            this.adHandler.setMuxStats(this.muxStats);
            created = true;
        }

        if (!created) {
            this.muxStats.videoChange(muxData, videoUrl);
        }

        // Applied on both paths, so the surface view from the current source's properties always
        // replaces the previous one.
        this.muxStats.setVideoSurfaceView(videoSurfaceView);
    }

    private void initializeDataSourceFactory(Source source) {
        // Offline sources read through the download manager's factory; online sources get a fresh
        // OkHttp client on each load.
        if (source.shouldPlayOffline()) {
            dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(bandwidthMeter);
        } else {

            // The SSL factory and trust manager are created as a pair and handed to OkHttp
            // together.
            Pair<SSLSocketFactory, X509TrustManager> pair = DorisOkhttpHelper.createSSLSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(pair.first, pair.second)
                    .cookieJar(new DorisOkhttpHelper.JavaNetCookieJar());

            if (interceptor != null) {
                // Added as a network interceptor, so it sees requests as they go on the wire,
                // after redirects are followed.
                builder.addNetworkInterceptor(interceptor);
            }

            if (httpTimeoutMs > 0L) {
                builder.connectTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                        .readTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                        .writeTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS);
            }

            // The bandwidth meter is the transfer listener, so downloads through this factory feed
            // the estimates used by adaptive track selection.
            dataSourceFactory = new OkHttpDataSource.Factory(builder.build())
                    .setUserAgent(this.userAgent)
                    .setTransferListener(bandwidthMeter);
        }

        int contentType = source.getContentType();
        // The error handler is given the source's content type on both the online and the offline
        // path.
        errorHandler.setContentType(contentType);

    }

    private void initializePreview(Source source) {
        // The old provider is always closed first, so a source with no preview data leaves
        // previewProvider null.
        releasePreview();
        // VTT thumbnail tracks take precedence over a BIF file when a source has both; the VTT
        // extractor loads through the data source factory that was just built.
        if (!source.getPreviewVttTrackUris().isEmpty()) {
            VttThumbnailExtractor previewProvider = new VttThumbnailExtractor(dataSourceFactory);
            previewProvider.start(source.getPreviewVttTrackUris());
            this.previewProvider = previewProvider;
        } else if (source.getPreviewBIFUri() != null) {
            this.previewProvider = new BIFReader(source.getPreviewBIFUri().toString());
        }
    }

    protected DorisMediaSourceFactory buildMediaSourceFactory(Source source) {
        return new DorisMediaSourceFactory(context, dataSourceFactory)
                .setOfflineLicense(source.getOfflineLicense());
    }

    @Override
    public void setDorisListener(DorisPlayerOutput output) {
        // The field falls back to the no-op output, while the handlers and the plugin receive the
        // argument exactly as passed.
        this.output = output != null ? output : DUMMY_PLAYER_OUTPUT;
        adHandler.setDorisPlayerOutput(output);
        manifestScte35Handler.setDorisPlayerOutput(output);
        if (outputPlugin != null) {
            outputPlugin.setDorisPlayerOutput(output);
        }
    }

    @Override
    public void addListener(Player.Listener listener) {
        this.player.addListener(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        this.player.removeListener(listener);
    }

    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        this.player.addAnalyticsListener(listener);
    }

    @Override
    public void removeAnalyticsListener(AnalyticsListener listener) {
        this.player.removeAnalyticsListener(listener);
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters params) {
        // Track selection parameters go to the multi-key handler instead of directly to the
        // player.
        multiKeyTracksHandler.setTrackSelectionParameters(params);
    }

    @Override
    public Format getVideoFormat() {
        return this.player.getVideoFormat();
    }

    @Override
    public void setVideoSurfaceView(View videoSurfaceView) {
        // Routed to whichever MuxStats getMuxStats returns; with none, the call has no effect.
        MuxStats muxStats = getMuxStats();
        if (muxStats != null) {
            muxStats.setVideoSurfaceView(videoSurfaceView);
        }
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        MuxStats muxStats = getMuxStats();
        if (muxStats != null) {
            muxStats.setDeviceOrientation(deviceOrientation);
        }
    }

    @Override
    public void stop() {
        if (player != null) player.stop();
    }


    @Override
    public void activateMediaSession() {
        if (mediaSession != null) mediaSession.setActive(true);
    }

    @Override
    public void deactivateMediaSession() {
        if (mediaSession != null) mediaSession.setActive(false);
    }


    @Override
    public void release() {
        timelineConverter.reset();
        // The listener is cleared and Mux stats released before the player is released.
        setDorisListener(null);
        releaseMuxStats();
        releasePlayer();
    }

    private void releasePlayer() {
        detachOutputPlugin();
        releasePreview();
        if (player != null) {
            // The player and the session are released but kept in their fields, so the null checks
            // elsewhere still pass after release.
            player.release();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    private void releaseMuxStats() {
        // The handlers drop their references before MuxStats is released and the field is cleared,
        // so a later load creates a new one.
        if (muxStats != null) {
            errorHandler.removeMuxStats();
            adHandler.removeMuxStats();

            muxStats.release();
            muxStats = null;
        }
    }

    private void releasePreview() {
        if (previewProvider != null) {
            previewProvider.close();
            previewProvider = null;
        }
    }

    public long scaleResumePositionToTimelineMs(long resumePosition) {
        return ResumePositionHandler.RESUME_BY_INTERNAL;
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(long positionMs) {
        // C.TIME_UNSET is passed to the player as is, without scaling or a range check.
        if (positionMs == C.TIME_UNSET) {
            getExoPlayer().seekTo(positionMs);
            return;
        }

        // Positions outside 0..duration are ignored silently: with a 600000 ms duration, a seek to
        // 605000 does nothing and the player stays where it is.
        if (positionMs >= 0 && positionMs <= getDuration()) {
            // Seekbar milliseconds are turned back into player timeline milliseconds before
            // seeking.
            positionMs = timelineConverter.scaleSeekbarToTimelineMs(positionMs);
            player.seekTo(positionMs);
        }
    }

    @Override
    public final void seekForward() {
        // The increment set at construction goes through seekBy and seekTo, so a jump past the
        // duration is dropped rather than clamped.
        seekBy(player.getSeekForwardIncrement());
    }

    @Override
    public final void seekBack() {
        // At seekbar position 2000 with a 5000 ms back increment, the target is -3000, which
        // seekTo rejects.
        seekBy(-player.getSeekBackIncrement());
    }

    @Override
    public final void seekToDefaultPosition() {
        // Starts playback as well, unlike seekTo.
        player.seekToDefaultPosition();
        player.play();
    }

    @Override
    public final void seekBy(long positionOffset) {
        // Works in seekbar time, since getCurrentPosition is already scaled by the converter.
        seekTo(getCurrentPosition() + positionOffset);
    }

    @Override
    public final void setResumePosition(long resumePosition) {
        // For live-as-VOD the value is taken as a seekbar position and turned into timeline time,
        // and the ended flag is cleared so the seek can take effect.
        if(timelineConverter.isUseLiveAsVod())
        {
            timelineConverter.setPlaybackEnded(false);
            resumePosition = timelineConverter.scaleSeekbarToTimelineMs(resumePosition);
        }

        resumeHandler.setResumePosition(resumePosition);
        // Set and seek happen together, so a resume position given during playback is applied
        // right away.
        resumeHandler.maybeSeekToResume();
    }

    /**
     * Limits duration of player to given limits
     * <p>
     * Use for SeekRange outside of chunks or unknown duration of stream. Will not affect the underlying player timeline.
     *
     * @param limitedSeekRange Limits the the seekable range
     */
    @Override
    public void limitSeekRange(LimitedSeekRange limitedSeekRange) {

        // Listeners get VIDEO_TYPE_CHANGED only when the converter reports that setting the range
        // returned true.
        if (timelineConverter.setLimitedSeekRange(limitedSeekRange)) {
            if (output != null) {
                output.onPlayerEvent(DorisPlayerEvent.of(DorisPlayerEvent.Event.VIDEO_TYPE_CHANGED));
            }
        }

        // A null range only clears the limit; no position check follows.
        if (limitedSeekRange == null) return;

        long currentPosition = player.getCurrentPosition();
        // The range is refreshed from the current timeline before the raw position is tested
        // against it.
        limitedSeekRange.onTimelineChanged(player.getCurrentTimeline());
        // When the current position falls outside the new range, live-as-VOD and seek-to-start
        // ranges go to the seekbar start, and all other ranges go to the live default position.
        if (LimitedSeekRange.scaleTimelineToSeekbarMs(currentPosition, limitedSeekRange).isInvalid()) {
            if (LimitedSeekRange.isUseLiveAsVod(limitedSeekRange) || limitedSeekRange.isSeekToStart()) {
                seekTo(0);
            } else {
                player.seekToDefaultPosition();
            }
        }
    }

    @Deprecated
    public LimitedSeekRange getLimitedSeekRange() {
        return timelineConverter.getLimitedSeekRange();
    }

    /**
     * Sets playback speed
     *
     * @param speed playback speed
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    /**
     * Sets playback quality, capping the video bitrate when bandwidth should be saved
     *
     * @param playbackQuality setting the level of the quality
     */
    @Override
    public void setPlaybackQuality(@Nullable PlaybackQuality playbackQuality) {
        this.playbackQuality = playbackQuality;
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        // Unlike the constructor, this path also removes the cap: Integer.MAX_VALUE lifts the
        // 1500000 bit/s limit when data saving does not apply.
        if (DataSaverUtils.shouldCapBandwidth(this.context, this.playbackQuality)) {
            builder.setMaxVideoBitrate(1500000);
        } else {
            builder.setMaxVideoBitrate(Integer.MAX_VALUE);
        }
        trackSelector.setParameters(builder);
    }

    @Override
    public void setStreamSessionId(String streamSessionId){
        playbackStatsProvider.onStreamSessionId(streamSessionId);
    }

    @Override
    public void selectTrack(@Nullable Track track) {
        trackSelector.selectTrack(track);
    }

    @Override
    public VideoType getCurrentVideoType() {
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // No mapped track info means tracks have not been selected yet, so the type is reported as
        // unknown.
        if (mappedTrackInfo == null) return VideoType.UNKNOWN;

        VideoType videoType = VideoType.VOD;

        if (player.isCurrentMediaItemLive()) {
            // With MIN_LENGTH_OF_DVR_MS at 120000, a live window of 90000 ms is LIVE and one of
            // 300000 ms is LIVE_WITH_DVR.
            videoType = player.getDuration() > MIN_LENGTH_OF_DVR_MS ? VideoType.LIVE_WITH_DVR : VideoType.LIVE;
        }
        // Live-as-VOD overrides any live result, so such streams are always reported as VOD.
        if (timelineConverter.isUseLiveAsVod()) {
            videoType = VideoType.VOD;
        }
        return videoType;
    }

    @Nullable
    @Override
    public Bitmap requestPreviewImage(final long relativeSeekbarPositionMs) {
        if (previewProvider == null) {
            return null;
        }
        // VOD previews use positions relative to the start, while live previews add the window's
        // start time so the provider is given an absolute time.
        long windowStartTimeMs = 0;
        if (player.isCurrentMediaItemLive()) {
            Timeline timeline = player.getCurrentTimeline();
            if (timeline.isEmpty()) {
                return null;
            }
            windowStartTimeMs = timeline
                    .getWindow(player.getCurrentMediaItemIndex(), window)
                    .windowStartTimeMs;
        }
        // The seekbar position is first mapped into the timeline: with a window start of T and no
        // limited range, seekbar 30000 asks the provider for T + 30000.
        long timelineMs = windowStartTimeMs + timelineConverter.scaleSeekbarToTimelineMs(relativeSeekbarPositionMs);

        return previewProvider.getImage(timelineMs);
    }

    @Override
    public PlaybackStats requestPlaybackStats() {
        return playbackStatsProvider.getPlaybackStats();
    }

}
