package com.alletec.doris.source;

import static androidx.media3.common.util.Assertions.checkNotNull;
import static androidx.media3.common.util.Assertions.checkStateNotNull;
import static androidx.media3.common.util.Util.castNonNull;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.ClippingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceFactory;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.exoplayer.text.SubtitleDecoderFactory;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleExtractor;

import com.alletec.doris.ExoDorisConfig;
import com.alletec.doris.entity.SourceBuilder;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UnstableApi
@SuppressWarnings("deprecation")
public final class DorisMediaSourceFactory implements MediaSourceFactory {

    private static final String TAG = "DorisMediaSourceFactory";

    @Nullable
    private MediaSource.Factory serverSideAdInsertionMediaSourceFactory;
    @Nullable
    private AdsLoader.Provider adsLoaderProvider;
    @Nullable
    private AdViewProvider adViewProvider;
    private DataSource.Factory dataSourceFactory;
    private final DelegateFactoryLoader delegateFactoryLoader;
    private boolean useProgressiveMediaSourceForSubtitles;
    @Nullable
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private long liveTargetOffsetMs;
    private long liveMinOffsetMs;
    private long liveMaxOffsetMs;
    private float liveMinSpeed;
    private float liveMaxSpeed;
    @Nullable
    private HlsExtractorFactory extractorFactory;
    @Nullable
    private DorisDrmSessionManagerProvider drmManagerProvider;

    @Nullable
    private final Context context;

    public DorisMediaSourceFactory(Context context, DataSource.Factory dataSourceFactory) {
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        // The delegate loader maps each content type to a default factory; the data source and DRM
        // provider must be pushed into it, not only stored here.
        delegateFactoryLoader = new DelegateFactoryLoader(
                new DefaultExtractorsFactory());
        delegateFactoryLoader.setDataSourceFactory(dataSourceFactory);
        liveTargetOffsetMs = C.TIME_UNSET;
        liveMinOffsetMs = C.TIME_UNSET;
        liveMaxOffsetMs = C.TIME_UNSET;
        liveMinSpeed = C.RATE_UNSET;
        liveMaxSpeed = C.RATE_UNSET;
    }

    /**
     * Each call replaces the DRM provider with a new one, so an earlier offline license or
     * provider state is discarded.
     */
    public DorisMediaSourceFactory setOfflineLicense(String offlineLicense) {
        drmManagerProvider = new DorisDrmSessionManagerProvider(context);
        drmManagerProvider.setOfflineLicense(offlineLicense);
        delegateFactoryLoader.setDrmSessionManagerProvider(drmManagerProvider);
        return this;
    }

    /**
     * Sets whether a {@link ProgressiveMediaSource} or {@link SingleSampleMediaSource} are
     * constructed to handle {@link MediaItem.SubtitleConfiguration SubtitleConfigurations}.
     *
     * <p>The default value is {@code false}.
     *
     * @param useProgressiveMediaSourceForSubtitles Indicate if {@link ProgressiveMediaSource} or
     *     {@link SingleSampleMediaSource} are constructed to handle {@link
     *     MediaItem.SubtitleConfiguration SubtitleConfigurations}.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory experimentalUseProgressiveMediaSourceForSubtitles(
            boolean useProgressiveMediaSourceForSubtitles) {
        this.useProgressiveMediaSourceForSubtitles = useProgressiveMediaSourceForSubtitles;
        return this;
    }

    /**
     * Sets the {@link AdsLoader.Provider} and {@link AdViewProvider} that provides {@link AdsLoader
     * AdsLoaders} and {@link AdViewProvider} instances for media items that have {@link
     * MediaItem.LocalConfiguration#adsConfiguration ad tag URIs}.
     *
     * <p>If an ads loader provider or a view provider is not set, the ad media sources will be
     * replaced by their content media source to play the content without any ads.
     *
     * @param adsLoaderProvider A provider for {@link AdsLoader} instances.
     * @param adViewProvider A {@link AdViewProvider}.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setLocalAdInsertionComponents(
            AdsLoader.Provider adsLoaderProvider, AdViewProvider adViewProvider) {
        this.adsLoaderProvider = checkNotNull(adsLoaderProvider);
        this.adViewProvider = checkNotNull(adViewProvider);
        return this;
    }

    /**
     * Clears the {@link AdsLoader.Provider AdsLoader provider} and {@link AdViewProvider} previously
     * set with {@link #setLocalAdInsertionComponents(AdsLoader.Provider, AdViewProvider)}, replacing
     * any ad media sources by their content media source.
     *
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory clearLocalAdInsertionComponents() {
        this.adsLoaderProvider = null;
        this.adViewProvider = null;
        return this;
    }

    /**
     * Sets the {@link DataSource.Factory} to be used to create {@link DataSource DataSources} which
     * defines the data exchange mechanism used to load media.
     *
     * @param dataSourceFactory A {@link DataSource.Factory}.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        delegateFactoryLoader.setDataSourceFactory(dataSourceFactory);
        return this;
    }

    /**
     * Sets the {@link MediaSource.Factory} used to create media sources for media items whose URI
     * has the {@code ssai} scheme.
     *
     * @param serverSideAdInsertionMediaSourceFactory The {@link MediaSource.Factory}.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setServerSideAdInsertionMediaSourceFactory(
            @Nullable MediaSource.Factory serverSideAdInsertionMediaSourceFactory) {
        this.serverSideAdInsertionMediaSourceFactory = serverSideAdInsertionMediaSourceFactory;
        return this;
    }

    /**
     * Sets the target live offset for live streams, in milliseconds.
     *
     * @param liveTargetOffsetMs The target offset, in milliseconds, or {@link C#TIME_UNSET} to use
     *     the media-defined default.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setLiveTargetOffsetMs(long liveTargetOffsetMs) {
        this.liveTargetOffsetMs = liveTargetOffsetMs;
        return this;
    }

    /**
     * Sets the minimum offset for live streams, in milliseconds.
     *
     * @param liveMinOffsetMs The minimum allowed offset, in milliseconds, or {@link C#TIME_UNSET} to
     *     use the media-defined default.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setLiveMinOffsetMs(long liveMinOffsetMs) {
        this.liveMinOffsetMs = liveMinOffsetMs;
        return this;
    }

    /**
     * Sets the maximum offset for live streams, in milliseconds.
     *
     * @param liveMaxOffsetMs The maximum allowed offset, in milliseconds, or {@link C#TIME_UNSET} to
     *     use the media-defined default.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setLiveMaxOffsetMs(long liveMaxOffsetMs) {
        this.liveMaxOffsetMs = liveMaxOffsetMs;
        return this;
    }

    /**
     * Sets the minimum relative playback speed for live streams.
     *
     * @param minSpeed The minimum relative playback speed for live playbacks, or {@link
     *     C#RATE_UNSET} to use the media-defined default.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setLiveMinSpeed(float minSpeed) {
        this.liveMinSpeed = minSpeed;
        return this;
    }

    /**
     * Sets the maximum relative playback speed for live streams.
     *
     * @param maxSpeed The maximum relative playback speed for live playbacks, or {@link
     *     C#RATE_UNSET} to use the media-defined default.
     * @return This factory, for convenience.
     */
    public DorisMediaSourceFactory setLiveMaxSpeed(float maxSpeed) {
        this.liveMaxSpeed = maxSpeed;
        return this;
    }

    @Override
    public DorisMediaSourceFactory setDrmSessionManagerProvider(
            DrmSessionManagerProvider drmSessionManagerProvider) {
        this.delegateFactoryLoader.setDrmSessionManagerProvider(
                checkNotNull(
                        drmSessionManagerProvider,
                        "MediaSource.Factory#setDrmSessionManagerProvider no longer handles null by"
                                + " instantiating a new DefaultDrmSessionManagerProvider. Explicitly construct"
                                + " and pass an instance in order to retain the old behavior."));
        return this;
    }

    @Override
    public DorisMediaSourceFactory setLoadErrorHandlingPolicy(
            LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.loadErrorHandlingPolicy =
                checkNotNull(
                        loadErrorHandlingPolicy,
                        "MediaSource.Factory#setLoadErrorHandlingPolicy no longer handles null by"
                                + " instantiating a new DefaultLoadErrorHandlingPolicy. Explicitly construct"
                                + " and pass an instance in order to retain the old behavior.");
        this.delegateFactoryLoader.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        return this;
    }

    @Override
    public int[] getSupportedTypes() {
        return delegateFactoryLoader.getSupportedTypes();
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        checkNotNull(mediaItem.localConfiguration);
        // Content type is inferred from the URI and MIME type and decides which delegate factory,
        // extractor and DRM path are used below.
        @C.ContentType int type = Util.inferContentTypeForUriAndMimeType(mediaItem.localConfiguration.uri,
                mediaItem.localConfiguration.mimeType);
        MediaSource.Factory mediaSourceFactory = null;
        // Items with the ssai scheme bypass type inference and need
        // setServerSideAdInsertionMediaSourceFactory; otherwise checkNotNull throws.
        if (mediaItem.localConfiguration.uri.getScheme() != null && mediaItem.localConfiguration.uri.getScheme().equals("ssai")) {
            mediaSourceFactory = checkNotNull(serverSideAdInsertionMediaSourceFactory);
        } else {
            mediaSourceFactory = delegateFactoryLoader.getMediaSourceFactory(type);
        }
        checkStateNotNull(
                mediaSourceFactory, "No suitable media source factory found for content type: " + type);

        // The HLS extractor factory is created once and cached, so it is applied only to the
        // factory in use on the first HLS item.
        if (type == C.CONTENT_TYPE_HLS && ExoDorisConfig.getInstance().isHideCea608TrackWhenNoDeclarations()
                && extractorFactory == null) {
            extractorFactory = new DefaultHlsExtractorFactory(
                    0,
                    false
            );
            ((HlsMediaSource.Factory) mediaSourceFactory)
                    .setExtractorFactory(extractorFactory);
        }

        // Factory-level live settings fill in only the fields the media item leaves unset; item
        // values always win.
        MediaItem.LiveConfiguration.Builder liveConfigBuilder = mediaItem.liveConfiguration.buildUpon();
        // Allow mediaItem to override all live config parameters
        if (mediaItem.liveConfiguration.targetOffsetMs == C.TIME_UNSET) {
            liveConfigBuilder.setTargetOffsetMs(liveTargetOffsetMs);
        }
        if (mediaItem.liveConfiguration.minPlaybackSpeed == C.RATE_UNSET) {
            liveConfigBuilder.setMinPlaybackSpeed(liveMinSpeed);
        }
        if (mediaItem.liveConfiguration.maxPlaybackSpeed == C.RATE_UNSET) {
            liveConfigBuilder.setMaxPlaybackSpeed(liveMaxSpeed);
        }
        if (mediaItem.liveConfiguration.minOffsetMs == C.TIME_UNSET) {
            liveConfigBuilder.setMinOffsetMs(liveMinOffsetMs);
        }
        if (mediaItem.liveConfiguration.maxOffsetMs == C.TIME_UNSET) {
            liveConfigBuilder.setMaxOffsetMs(liveMaxOffsetMs);
        }

        MediaItem.LiveConfiguration liveConfiguration = liveConfigBuilder.build();
        // The item is rebuilt only when a value actually changed, so unchanged items keep their
        // identity.
        if (!liveConfiguration.equals(mediaItem.liveConfiguration)) {
            mediaItem = mediaItem.buildUpon().setLiveConfiguration(liveConfiguration).build();
        }

        HttpMediaDrmCallback kidHttpMediaDrmCallback = null;
        // A DRM provider always exists past this point: the caller's, or one created with a null
        // offline license when neither was set.
        if (drmManagerProvider == null && delegateFactoryLoader.drmSessionManagerProvider == null) {
            setOfflineLicense(null);
        }

        // Key ids are read only while this factory's own provider is the one in use.
        if (drmManagerProvider == delegateFactoryLoader.drmSessionManagerProvider
                && ExoConfig.getInstance().isObtainKeyIdsFromManifest()) {
            drmManagerProvider.get(mediaItem);
            kidHttpMediaDrmCallback = drmManagerProvider.getDrmCallback();
            // The cast to DashMediaSource.Factory matches the
            // delegate chosen for that type; the manifest parser reads key IDs using the item's
            // DRM scheme. The delegate is shared by later items, so one without a callback gets the
            // default parser back.
            if (type == C.CONTENT_TYPE_DASH) {
                ((DashMediaSource.Factory) mediaSourceFactory).setManifestParser(kidHttpMediaDrmCallback == null ? null
                        : new DrmDashManifestParser(mediaItem.localConfiguration.drmConfiguration.scheme, kidHttpMediaDrmCallback));
            }
        }

        MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        // For HLS, key IDs come from playlists instead, so a listener of the new source's own is
        // attached to its playlist tracker after it is created.
        if (kidHttpMediaDrmCallback != null && type == C.CONTENT_TYPE_HLS) {
            HlsMediaSource hlsMediaSource = (HlsMediaSource) mediaSource;
            HlsPlaylistTracker hlsPlaylistTracker = delegateFactoryLoader.lastHlsPlaylistTracker;
            KidHlsEventListener kidHlsEventListener = new KidHlsEventListener();
            kidHlsEventListener.setup(hlsPlaylistTracker, kidHttpMediaDrmCallback);
            hlsPlaylistTracker.addListener(kidHlsEventListener);
        }

        List<MediaItem.SubtitleConfiguration> subtitleConfigurations =
                castNonNull(mediaItem.localConfiguration).subtitleConfigurations;
        if (!subtitleConfigurations.isEmpty()) {
            // Slot 0 holds the main source and slot i+1 the i-th subtitle, so two subtitles give
            // an array of three.
            MediaSource[] mediaSources = new MediaSource[subtitleConfigurations.size() + 1];
            mediaSources[0] = mediaSource;
            for (int i = 0; i < subtitleConfigurations.size(); i++) {
                if (useProgressiveMediaSourceForSubtitles) {
                    Format format =
                            new Format.Builder()
                                    .setSampleMimeType(subtitleConfigurations.get(i).mimeType)
                                    .setLanguage(subtitleConfigurations.get(i).language)
                                    .setSelectionFlags(subtitleConfigurations.get(i).selectionFlags)
                                    .setRoleFlags(subtitleConfigurations.get(i).roleFlags)
                                    .setLabel(subtitleConfigurations.get(i).label)
                                    .setId(subtitleConfigurations.get(i).id)
                                    .build();
                    // Formats the default decoder factory cannot decode still get a source through
                    // the unknown-subtitles extractor instead of failing.
                    ExtractorsFactory extractorsFactory =
                            () ->
                                    new Extractor[] {
                                            new DefaultSubtitleParserFactory().supportsFormat(format)
                                                    ? new SubtitleExtractor(
                                                    new DefaultSubtitleParserFactory().create(format), format)
                                                    : new UnknownSubtitlesExtractor(format)
                                    };
                    ProgressiveMediaSource.Factory subtitleMediaSourceFactory =
                            new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
                    if (loadErrorHandlingPolicy != null) {
                        subtitleMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
                    }
                    mediaSources[i + 1] =
                            subtitleMediaSourceFactory.createMediaSource(
                                    MediaItem.fromUri(subtitleConfigurations.get(i).uri.toString()));
                } else {
                    SingleSampleMediaSource.Factory singleSampleMediaSourceFactory =
                            new SingleSampleMediaSource.Factory(dataSourceFactory);
                    if (loadErrorHandlingPolicy != null) {
                        singleSampleMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
                    }
                    // Subtitle duration is left unset so it follows the merged main source.
                    mediaSources[i + 1] =
                            singleSampleMediaSourceFactory.createMediaSource(
                                    subtitleConfigurations.get(i), /* durationUs= */ C.TIME_UNSET);
                }
            }
            mediaSource = new MergingMediaSource(mediaSources);
        }
        // Clipping is applied before ad wrapping, so ads are placed on the clipped timeline.
        return maybeWrapWithAdsMediaSource(
                mediaItem, maybeClipMediaSource(mediaItem, mediaSource));
    }

    private MediaSource maybeWrapWithAdsMediaSource(MediaItem mediaItem, MediaSource mediaSource) {
        checkNotNull(mediaItem.localConfiguration);
        @Nullable MediaItem.AdsConfiguration adsConfiguration = mediaItem.localConfiguration.adsConfiguration;
        if (adsConfiguration == null) {
            return mediaSource;
        }

        @Nullable AdsLoader.Provider adsLoaderProvider = this.adsLoaderProvider;
        @Nullable AdViewProvider adViewProvider = this.adViewProvider;
        // Missing ad components are not an error: the content plays without ads and a warning is
        // logged.
        if (adsLoaderProvider == null || adViewProvider == null) {
            Log.w(
                    TAG,
                    "Playing media without ads. Configure ad support by calling setAdsLoaderProvider and"
                            + " setAdViewProvider.");
            return mediaSource;
        }

        AdsLoader adsLoader = adsLoaderProvider.getAdsLoader(adsConfiguration);
        if (adsLoader == null) {
            Log.w(TAG, "Playing media without ads, as no AdsLoader was provided.");
            return mediaSource;
        }

        // The silence URI marks an ad-only item; its content becomes 3,000,000 microseconds, that
        // is three seconds, of silence to host the ads.
        if (SourceBuilder.CSAI_SILENCE_URI.equals(mediaItem.localConfiguration.uri)) {
            mediaSource = new SilenceMediaSource(3000000L);
        }

        DataSpec adTagDataSpec = new DataSpec(adsConfiguration.adTagUri);

        // Without an explicit ads id, the media id, content URI and ad tag together identify the
        // ad playback state, so equal items share it.
        Object adsId =
                adsConfiguration.adsId != null
                        ? adsConfiguration.adsId
                        : ImmutableList.of(mediaItem.mediaId, mediaItem.localConfiguration.uri, adsConfiguration.adTagUri);
        // This factory is passed on to create the ad media sources, so ads get the same DRM and
        // live settings.
        return new AdsMediaSource(
                mediaSource, adTagDataSpec, adsId, /* mediaSourceFactory= */ this, adsLoader, adViewProvider);
    }

    /** Clips the source to the item's clipping configuration; stock media3 keeps its own helper private. */
    private static MediaSource maybeClipMediaSource(MediaItem mediaItem, MediaSource mediaSource) {
        MediaItem.ClippingConfiguration clipping = mediaItem.clippingConfiguration;
        if (clipping.equals(MediaItem.ClippingConfiguration.UNSET)) {
            return mediaSource;
        }
        return new ClippingMediaSource.Builder(mediaSource)
                .setStartPositionUs(clipping.startPositionUs)
                .setEndPositionUs(clipping.endPositionUs)
                .setEnableInitialDiscontinuity(!clipping.startsAtKeyFrame)
                .setAllowDynamicClippingUpdates(clipping.relativeToLiveWindow)
                .setRelativeToDefaultPosition(clipping.relativeToDefaultPosition)
                .setAllowUnseekableMedia(clipping.allowUnseekableMedia)
                .build();
    }

    /**
     * Makes one media source factory per content type on first use and keeps it. Stock media3 keeps
     * its own loader of this kind private, and its HLS sources do not hand out their playlist
     * tracker, so the tracker of the HLS source made last is kept here.
     */
    private static final class DelegateFactoryLoader {
        private final ExtractorsFactory extractorsFactory;
        private final Map<Integer, MediaSource.Factory> factories = new HashMap<>();
        private DataSource.Factory dataSourceFactory;
        @Nullable
        private DrmSessionManagerProvider drmSessionManagerProvider;
        @Nullable
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        @Nullable
        private HlsPlaylistTracker lastHlsPlaylistTracker;

        DelegateFactoryLoader(ExtractorsFactory extractorsFactory) {
            this.extractorsFactory = extractorsFactory;
        }

        int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER};
        }

        @Nullable
        MediaSource.Factory getMediaSourceFactory(@C.ContentType int type) {
            MediaSource.Factory factory = factories.get(type);
            if (factory != null) {
                return factory;
            }
            if (type == C.CONTENT_TYPE_DASH) {
                factory = new DashMediaSource.Factory(dataSourceFactory);
            } else if (type == C.CONTENT_TYPE_HLS) {
                factory = new HlsMediaSource.Factory(dataSourceFactory).setPlaylistTrackerFactory(
                        (hlsDataSourceFactory, policy, parserFactory, cmcdConfiguration) ->
                                lastHlsPlaylistTracker = DefaultHlsPlaylistTracker.FACTORY.createTracker(
                                        hlsDataSourceFactory, policy, parserFactory, cmcdConfiguration));
            } else if (type == C.CONTENT_TYPE_OTHER) {
                factory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
            } else {
                return null;
            }
            if (drmSessionManagerProvider != null) {
                factory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            }
            if (loadErrorHandlingPolicy != null) {
                factory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            }
            factories.put(type, factory);
            return factory;
        }

        void setDataSourceFactory(DataSource.Factory dataSourceFactory) {
            if (dataSourceFactory != this.dataSourceFactory) {
                this.dataSourceFactory = dataSourceFactory;
                factories.clear();
            }
        }

        void setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            this.drmSessionManagerProvider = drmSessionManagerProvider;
            for (MediaSource.Factory factory : factories.values()) {
                factory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            }
        }

        void setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            for (MediaSource.Factory factory : factories.values()) {
                factory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            }
        }
    }

    /**
     * Gives a side-loaded subtitle that no parser reads a track of unknown text, so the source
     * still prepares; stock media3 keeps its own extractor of this kind private.
     */
    private static final class UnknownSubtitlesExtractor implements Extractor {
        private final Format format;

        UnknownSubtitlesExtractor(Format format) {
            this.format = format;
        }

        @Override
        public boolean sniff(ExtractorInput input) {
            return true;
        }

        @Override
        public void init(ExtractorOutput output) {
            TrackOutput trackOutput = output.track(0, C.TRACK_TYPE_TEXT);
            output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
            output.endTracks();
            trackOutput.format(format.buildUpon()
                    .setSampleMimeType(MimeTypes.TEXT_UNKNOWN)
                    .setCodecs(format.sampleMimeType)
                    .build());
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            return input.skip(Integer.MAX_VALUE) == C.RESULT_END_OF_INPUT ? RESULT_END_OF_INPUT : RESULT_CONTINUE;
        }

        @Override
        public void seek(long position, long timeUs) {
        }

        @Override
        public void release() {
        }
    }
}
