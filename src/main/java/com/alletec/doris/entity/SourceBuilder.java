/*
 * Collects everything a Source needs and creates it in build. The media URI, media id, MIME type,
 * DRM and subtitles go straight into a Media3 MediaItem.Builder, while ads, analytics, offline,
 * preview and resume settings are kept in fields. The copy constructor seeds every field from an
 * existing Source, so a caller can change a few settings and build again. build then derives three
 * things: the ads configuration from the CSAI pre-roll tag, the content type from the extension,
 * and the DAI fallback URI from the media item. It passes everything to the Source constructor.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Util;

import com.alletec.doris.analytics.MuxData;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.telrorix.shield.drm.entity.ActionToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link Source}, from scratch or as a copy of another one.
 */
public class SourceBuilder {

    /**
     * Content URI of an item that is only ads: it plays a few seconds of silence that host them.
     */
    public static final Uri CSAI_SILENCE_URI = Uri.parse("doris://csai-silence");

    /**
     * Kept non-null: setId and setExtension turn null into an empty string, and build tests the
     * extension with isEmpty.
     */
    private String id = "";
    private String extension = "";
    /**
     * Holds the URI, media id, MIME type, DRM, subtitle and ads settings; setMediaItemBuilder
     * replaces it, dropping anything set on the old one.
     */
    private MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
    @Nullable
    private ImaCsaiProperties imaCsaiProperties;
    @Nullable
    private ImaDaiProperties imaDaiProperties;
    @Nullable
    private YoSsaiProperties yoSsaiProperties;
    @Nullable
    private Source.MuxProperties muxProperties;
    private boolean shouldPlayOffline;
    @Nullable
    private String offlineLicense;
    @Nullable
    private Uri previewBIFUri;
    /**
     * Each assignment puts a list made by this builder here, copied from the source in the copy
     * constructor.
     */
    private List<Uri> previewVttTrackUris = new ArrayList<>();
    @Nullable
    private Uri audioThumbnailUri;
    @Nullable
    private String audioTitle;
    private long resumePosition = C.POSITION_UNSET;
    @Nullable
    private LimitedSeekRange limitedSeekRange;

    public SourceBuilder() {
    }

    public SourceBuilder(Source source) {
        id = source.getId();
        extension = source.getExtension();
        // buildUpon carries over the source's media id, URI, DRM, subtitles and ads configuration,
        // so only settings changed before build differ.
        mediaItemBuilder = source.getMediaItem().buildUpon();
        imaCsaiProperties = source.getImaCsaiProperties();
        // The same mutable object the original source holds, so changes made through its setters
        // show in both sources.
        imaDaiProperties = source.getImaDaiProperties();
        yoSsaiProperties = source.getYoSsaiProperties();
        muxProperties = source.getMuxProperties();
        shouldPlayOffline = source.shouldPlayOffline();
        offlineLicense = source.getOfflineLicense();
        previewBIFUri = source.getPreviewBIFUri();
        previewVttTrackUris = new ArrayList<>(source.getPreviewVttTrackUris());
        audioThumbnailUri = source.getAudioThumbnailUri();
        audioTitle = source.getAudioTitle();
        resumePosition = source.getResumePosition();
        limitedSeekRange = source.getLimitedSeekRange();
    }

    public SourceBuilder setMediaItemBuilder(MediaItem.Builder mediaItemBuilder) {
        this.mediaItemBuilder = mediaItemBuilder;
        return this;
    }

    public SourceBuilder setId(@Nullable String id) {
        // The media item gets the same id; call this after setMediaItemBuilder, which would
        // otherwise replace the builder holding it.
        this.id = id == null ? "" : id;
        mediaItemBuilder.setMediaId(this.id);
        return this;
    }

    public SourceBuilder setUrl(String url) {
        mediaItemBuilder.setUri(url);
        return this;
    }

    public SourceBuilder setUri(Uri uri) {
        mediaItemBuilder.setUri(uri);
        return this;
    }

    public SourceBuilder setMimeType(@Nullable String mimeType) {
        mediaItemBuilder.setMimeType(mimeType);
        return this;
    }

    /**
     * The media's file extension (e.g. "m3u8"), for URLs that don't show their type.
     */
    public SourceBuilder setExtension(@Nullable String extension) {
        this.extension = extension == null ? "" : extension;
        return this;
    }

    public SourceBuilder setImaCsaiProperties(@Nullable ImaCsaiProperties imaCsaiProperties) {
        this.imaCsaiProperties = imaCsaiProperties;
        return this;
    }

    public SourceBuilder setImaDaiProperties(@Nullable ImaDaiProperties imaDaiProperties) {
        this.imaDaiProperties = imaDaiProperties;
        return this;
    }

    public SourceBuilder setYoSsaiProperties(@Nullable YoSsaiProperties yoSsaiProperties) {
        this.yoSsaiProperties = yoSsaiProperties;
        return this;
    }

    public SourceBuilder setShouldPlayOffline(boolean shouldPlayOffline) {
        this.shouldPlayOffline = shouldPlayOffline;
        return this;
    }

    /**
     * Widevine DRM with the licence server of the token; null for clear content.
     */
    public SourceBuilder setDrmParams(@Nullable ActionToken actionToken) {
        // A null token clears any DRM configuration set before; otherwise the license URI is the
        // token's licensing server URL.
        mediaItemBuilder.setDrmConfiguration(actionToken == null ? null
                : new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(actionToken.getLicensingServerUrl()).build());
        return this;
    }

    /**
     * Mux analytics from the app's key-values (see {@link MuxData}); null turns them off.
     */
    public SourceBuilder setMuxProperties(@Nullable Map<String, Object> mux, @Nullable String correlationId, @Nullable PlaybackQuality playbackQuality, View videoSurfaceView) {
        // A null map discards any earlier Mux properties, whatever the other arguments are.
        muxProperties = mux == null ? null : new Source.MuxProperties(new MuxData(mux), correlationId, playbackQuality, videoSurfaceView);
        return this;
    }

    public SourceBuilder setAudioThumbnailUrl(@Nullable String url) {
        // An empty string counts as no thumbnail, just like null.
        audioThumbnailUri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        return this;
    }

    public SourceBuilder setAudioTitle(@Nullable String audioTitle) {
        this.audioTitle = audioTitle;
        return this;
    }

    /**
     * C.POSITION_UNSET for none.
     */
    public SourceBuilder setResumePosition(long resumePosition) {
        this.resumePosition = resumePosition;
        return this;
    }

    /**
     * The seek thumbnails: a BIF file, or a WebVTT thumbnail track when the URL ends in ".vtt".
     */
    public SourceBuilder setPreviewBIFUrl(@Nullable String url) {
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        // Only the path is tested, after lowercasing: a URL whose path is /thumbs.VTT with a query
        // after it counts as VTT, while /thumbs.bif becomes the BIF URI.
        boolean vtt = uri != null && uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".vtt");
        previewBIFUri = vtt ? null : uri;
        // Either way the preview of the other kind is cleared, so the last call decides which one
        // the source gets.
        previewVttTrackUris = vtt ? new ArrayList<>(Collections.singletonList(uri)) : new ArrayList<>();
        return this;
    }

    public SourceBuilder setLimitedSeekRange(@Nullable LimitedSeekRange limitedSeekRange) {
        this.limitedSeekRange = limitedSeekRange;
        return this;
    }

    public SourceBuilder setTextTracks(TextTrack[] textTracks) {
        // Replaces every subtitle configuration set before; an empty array leaves the media item
        // with none.
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        for (TextTrack textTrack : textTracks) subtitles.add(Source.buildSubtitle(textTrack));
        mediaItemBuilder.setSubtitleConfigurations(subtitles);
        return this;
    }

    /**
     * The pre-roll ad tag of the IMA CSAI properties becomes the media item's ads configuration.
     */
    public Source build() {
        // No CSAI properties, or only a mid-roll tag, gives no ads configuration, which also
        // clears one carried over by the copy constructor.
        Uri adTagUri = imaCsaiProperties == null ? null : imaCsaiProperties.preRollAdTagUri;
        mediaItemBuilder.setAdsConfiguration(adTagUri == null ? null : new MediaItem.AdsConfiguration.Builder(adTagUri).build());
        // -1 when no extension was given; otherwise Media3 infers it, so "m3u8" gives
        // C.CONTENT_TYPE_HLS.
        int contentType = extension.isEmpty() ? -1 : Util.inferContentTypeForExtension(extension);
        MediaItem mediaItem = mediaItemBuilder.build();
        // localConfiguration is null when no URI was set, and then no fallback is made; this
        // changes the DAI properties object itself.
        if (imaDaiProperties != null && imaDaiProperties.getFallbackUri() == null && mediaItem.localConfiguration != null) {
            // Without DAI the source's own stream plays: it is the fallback when IMA fails.
            imaDaiProperties.setFallbackUri(mediaItem.localConfiguration.uri);
        }
        return new Source(id, extension, mediaItem, imaCsaiProperties, imaDaiProperties, yoSsaiProperties,
                muxProperties, contentType, shouldPlayOffline, offlineLicense, previewBIFUri, previewVttTrackUris,
                audioThumbnailUri, audioTitle, resumePosition, limitedSeekRange);
    }
}
