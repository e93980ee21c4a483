/*
 * Describes one playable item as an immutable value. It wraps a Media3 MediaItem together with
 * optional ad settings (IMA client-side, IMA DAI, YoSSAI), Mux analytics inputs, offline playback
 * data, preview thumbnail sources, audio metadata, a resume position and a limited seek range.
 * Instances come from the package-private constructor, which the fromUri factories reach through
 * SourceBuilder. getAdType turns the ad settings into a DorisAdEvent.AdType. equals and hashCode
 * cover the same field set, so Sources can be compared or used as map keys.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Util;

import com.alletec.doris.analytics.MuxData;
import com.alletec.doris.datasaver.PlaybackQuality;

import java.util.Collections;
import java.util.List;

public class Source {

    @NonNull
    private final String id;

    @NonNull
    private final String extension;

    @NonNull
    private final MediaItem mediaItem;

    @Nullable
    private final ImaCsaiProperties imaCsaiProperties;

    @Nullable
    private final ImaDaiProperties imaDaiProperties;

    @Nullable
    private final YoSsaiProperties yoSsaiProperties;

    @Nullable
    private final Source.MuxProperties muxProperties;

    /**
     * Holds a C.CONTENT_TYPE_* value resolved in the constructor. It can still be
     * CONTENT_TYPE_OTHER when inference from the URI and MIME type finds no match.
     */
    private final int contentType;

    private final boolean shouldPlayOffline;

    @Nullable
    private final String offlineLicense;

    @Nullable
    private final Uri previewBIFUri;

    /**
     * Read-only view created in the constructor; callers cannot add or remove entries through
     * getPreviewVttTrackUris.
     */
    @NonNull
    private final List<Uri> previewVttTrackUris;

    @Nullable
    private final Uri audioThumbnailUri;

    @Nullable
    private final String audioTitle;

    /**
     * C.POSITION_UNSET means no resume position; hasResumePosition tests for exactly that value.
     */
    private final long resumePosition;

    @Nullable
    private final LimitedSeekRange limitedSeekRange;

    /**
     * Groups the inputs for Mux analytics: the MuxData, an optional correlation id and playback
     * quality, and the view that renders the video.
     */
    public static final class MuxProperties {
        @NonNull
        private final MuxData muxData;

        @Nullable
        private final String correlationId;

        @Nullable
        private final PlaybackQuality playbackQuality;

        @NonNull
        private final View videoSurfaceView;

        public MuxProperties(@NonNull MuxData muxData, @Nullable String correlationId,
                             @Nullable PlaybackQuality playbackQuality, @NonNull View videoSurfaceView) {
            this.muxData = muxData;
            this.correlationId = correlationId;
            this.playbackQuality = playbackQuality;
            this.videoSurfaceView = videoSurfaceView;
        }

        @NonNull
        public MuxData getMuxData() {
            return muxData;
        }

        @Nullable
        public String getCorrelationId() {
            return correlationId;
        }

        @Nullable
        public PlaybackQuality getPlaybackQuality() {
            return playbackQuality;
        }

        @NonNull
        public View getVideoSurfaceView() {
            return videoSurfaceView;
        }

        /**
         * Compares videoSurfaceView by reference, so two instances are equal only if they point at
         * the same view object. The other fields use Util.areEqual, which treats two nulls as
         * equal.
         */
        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other)
                return true;
            if (!(other instanceof MuxProperties))
                return false;
            final MuxProperties that = (MuxProperties) other;
            return Util.areEqual(muxData, that.muxData) &&
                    videoSurfaceView == that.videoSurfaceView &&
                    Util.areEqual(correlationId, that.correlationId) &&
                    Util.areEqual(playbackQuality, that.playbackQuality);
        }

        @Override
        public int hashCode() {
            // muxData is declared non-null, so it is hashed without a null check; the nullable
            // fields contribute 0 when absent.
            int result = muxData.hashCode();
            result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
            result = 31 * result + (playbackQuality != null ? playbackQuality.hashCode() : 0);
            result = 31 * result + videoSurfaceView.hashCode();
            return result;
        }
    }

    /**
     * Declares no methods.
     */
    public interface AdProperties {

    }

    /**
     * Checks in a fixed priority order and returns the first match: YoSSAI, then IMA DAI, then a
     * mid-roll ad tag (IMA_CSAI_LIVE), then an adsConfiguration on the media item (IMA_CSAI). For
     * example, a source with both YoSSAI and DAI properties reports YO_SSAI. Returns null for a
     * null source or when none of these is present.
     */
    @Nullable
    public static DorisAdEvent.AdType getAdType(@Nullable Source source) {
        if (source == null)
            return null;

        if (source.getYoSsaiProperties() != null) {
            return DorisAdEvent.AdType.YO_SSAI;
        } else if (source.getImaDaiProperties() != null) {
            return DorisAdEvent.AdType.IMA_DAI;
        } else if (source.getMidRollAdTagUri() != null) {
            return DorisAdEvent.AdType.IMA_CSAI_LIVE;
        } else if (source.getMediaItem().localConfiguration.adsConfiguration != null) {
            return DorisAdEvent.AdType.IMA_CSAI;
        }

        return null;
    }

    /**
     * Builds a Source from the URI string alone; every other setting keeps the SourceBuilder
     * default.
     */
    @NonNull
    public static Source fromUri(String uri) {
        final MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(uri);
        return new SourceBuilder().setMediaItemBuilder(mediaItemBuilder).build();
    }

    @NonNull
    public static Source fromUri(Uri uri) {
        final MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(uri);
        return new SourceBuilder().setMediaItemBuilder(mediaItemBuilder).build();
    }

    /**
     * Delegates to the URI-based overload with the track's URI, name and ISO language code.
     */
    @NonNull
    public static MediaItem.SubtitleConfiguration buildSubtitle(@NonNull TextTrack textTrack) {
        return buildSubtitle(textTrack.getUri(), textTrack.getName(), textTrack.getIsoCode());
    }

    /**
     * Chooses the MIME type from the suffix of the URI's last path segment, compared in lower
     * case. For example, "subs.SRT" gives SubRip, "en.ttml" gives TTML, and anything else,
     * including a URI with no path segment, falls back to WebVTT.
     */
    public static MediaItem.SubtitleConfiguration buildSubtitle(Uri subtitleUri, String subtitleName, String subtitleIso) {
        final MediaItem.SubtitleConfiguration.Builder builder = new MediaItem.SubtitleConfiguration.Builder(subtitleUri);

        final String pathSegment = subtitleUri.getLastPathSegment();
        final String mimeType;
        if (pathSegment != null) {
            // Checks the bare suffix without a dot, so a segment ending in "srt" matches even
            // without an extension separator.
            if (pathSegment.toLowerCase().endsWith("srt")) {
                mimeType = MimeTypes.APPLICATION_SUBRIP;
            } else if (pathSegment.toLowerCase().endsWith("ttml")) {
                mimeType = MimeTypes.APPLICATION_TTML;
            } else {
                mimeType = MimeTypes.TEXT_VTT;
            }
        } else {
            mimeType = MimeTypes.TEXT_VTT;
        }

        // Selection and role flags are set to 0, so the track carries no default, forced or role
        // markings.
        return builder.setMimeType(mimeType)
                .setLanguage(subtitleIso)
                .setSelectionFlags(0)
                .setRoleFlags(0)
                .setLabel(subtitleName)
                .build();
    }

    /**
     * Package-private; callers outside this package go through the factories or SourceBuilder.
     */
    Source(
            String id,
            String extension,
            MediaItem mediaItem,
            ImaCsaiProperties imaCsaiProperties,
            ImaDaiProperties imaDaiProperties,
            YoSsaiProperties yoSsaiProperties,
            MuxProperties muxProperties,
            int contentType,
            boolean shouldPlayOffline,
            String offlineLicense,
            Uri previewBIFUri,
            List<Uri> previewVttTrackUris,
            Uri audioThumbnailUri,
            String audioTitle,
            long resumePosition,
            LimitedSeekRange limitedSeekRange) {
        this.id = id;
        this.extension = extension;
        this.mediaItem = mediaItem;
        this.imaCsaiProperties = imaCsaiProperties;
        this.imaDaiProperties = imaDaiProperties;
        this.yoSsaiProperties = yoSsaiProperties;
        this.muxProperties = muxProperties;
        // A contentType of -1 or CONTENT_TYPE_OTHER triggers inference from the media item's URI
        // and MIME type. For example, -1 with a URI ending in ".m3u8" and no MIME type resolves to
        // C.CONTENT_TYPE_HLS. This needs a non-null localConfiguration.
        this.contentType = contentType != -1 && contentType != C.CONTENT_TYPE_OTHER ? contentType : Util.inferContentTypeForUriAndMimeType(mediaItem.localConfiguration.uri, mediaItem.localConfiguration.mimeType);
        this.shouldPlayOffline = shouldPlayOffline;
        this.offlineLicense = offlineLicense;
        this.previewBIFUri = previewBIFUri;
        this.previewVttTrackUris = Collections.unmodifiableList(previewVttTrackUris);
        this.audioThumbnailUri = audioThumbnailUri;
        this.audioTitle = audioTitle;
        this.resumePosition = resumePosition;
        this.limitedSeekRange = limitedSeekRange;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getExtension() {
        return extension;
    }

    @NonNull
    public String getUrl() {
        // Reads the URI from the MediaItem's localConfiguration instead of a separate field, so it
        // reflects whatever URI the media item was built with.
        return getMediaItem().localConfiguration.uri.toString();
    }

    @NonNull
    public Uri getUri() {
        return getMediaItem().localConfiguration.uri;
    }

    @NonNull
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Nullable
    public Uri getMidRollAdTagUri() {
        // Null both when no CSAI properties exist and when they carry no mid-roll tag. A non-null
        // value is what getAdType treats as live client-side ads.
        return imaCsaiProperties == null ? null : imaCsaiProperties.midRollAdTagUri;
    }

    @Nullable
    public Uri getMidRollSlateUri() {
        // Follows the same null rule as the mid-roll ad tag, reading the slate URI from the CSAI
        // properties.
        return imaCsaiProperties == null ? null : imaCsaiProperties.midRollSlateUri;
    }

    @Nullable
    public ImaCsaiProperties getImaCsaiProperties() {
        return imaCsaiProperties;
    }

    @Nullable
    public ImaDaiProperties getImaDaiProperties() {
        return imaDaiProperties;
    }

    @Nullable
    public YoSsaiProperties getYoSsaiProperties() { return yoSsaiProperties; }

    @Nullable
    public MuxProperties getMuxProperties() {
        return muxProperties;
    }

    public int getContentType() {
        return contentType;
    }

    public boolean shouldPlayOffline() {
        return shouldPlayOffline;
    }

    @Nullable
    public String getOfflineLicense() {
        return offlineLicense;
    }

    @Nullable
    public Uri getPreviewBIFUri() {
        return previewBIFUri;
    }

    @NonNull
    public List<Uri> getPreviewVttTrackUris() {
        return previewVttTrackUris;
    }

    @Nullable
    public Uri getAudioThumbnailUri() {
        return audioThumbnailUri;
    }

    @Nullable
    public String getAudioTitle() {
        return audioTitle;
    }

    public long getResumePosition() {
        return resumePosition;
    }

    public boolean hasResumePosition() {
        // Returns false only for the C.POSITION_UNSET sentinel; a resume position of 0 counts as
        // set.
        return resumePosition != C.POSITION_UNSET;
    }

    @Nullable
    public LimitedSeekRange getLimitedSeekRange() {
        return limitedSeekRange;
    }

    /**
     * Compares all sixteen fields, using == for primitives and null-safe Util.areEqual for
     * objects. Any field added to the class must be added here and in hashCode to keep the two
     * consistent.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Source))
            return false;
        final Source that = (Source) other;
        return Util.areEqual(id, that.id) &&
                Util.areEqual(extension, that.extension) &&
                Util.areEqual(mediaItem, that.mediaItem) &&
                Util.areEqual(imaCsaiProperties, that.imaCsaiProperties) &&
                Util.areEqual(imaDaiProperties, that.imaDaiProperties) &&
                Util.areEqual(yoSsaiProperties, that.yoSsaiProperties) &&
                Util.areEqual(muxProperties, that.muxProperties) &&
                contentType == that.contentType &&
                shouldPlayOffline == that.shouldPlayOffline &&
                Util.areEqual(offlineLicense, that.offlineLicense) &&
                Util.areEqual(previewBIFUri, that.previewBIFUri) &&
                Util.areEqual(previewVttTrackUris, that.previewVttTrackUris) &&
                Util.areEqual(audioThumbnailUri, that.audioThumbnailUri) &&
                Util.areEqual(audioTitle, that.audioTitle) &&
                resumePosition == that.resumePosition &&
                Util.areEqual(limitedSeekRange, that.limitedSeekRange);
    }

    @Override
    public int hashCode() {
        // id is null-checked here even though it is declared non-null, while mediaItem and
        // previewVttTrackUris are hashed directly.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extension != null ? extension.hashCode() : 0);
        result = 31 * result + mediaItem.hashCode();
        result = 31 * result + (imaCsaiProperties != null ? imaCsaiProperties.hashCode() : 0);
        result = 31 * result + (imaDaiProperties != null ? imaDaiProperties.hashCode() : 0);
        result = 31 * result + (yoSsaiProperties != null ? yoSsaiProperties.hashCode() : 0);
        result = 31 * result + (muxProperties != null ? muxProperties.hashCode() : 0);
        result = 31 * result + contentType;
        result = 31 * result + (shouldPlayOffline ? 1 : 0);
        result = 31 * result + (offlineLicense != null ? offlineLicense.hashCode() : 0);
        result = 31 * result + (previewBIFUri != null ? previewBIFUri.hashCode() : 0);
        result = 31 * result + previewVttTrackUris.hashCode();
        result = 31 * result + (audioThumbnailUri != null ? audioThumbnailUri.hashCode() : 0);
        result = 31 * result + (audioTitle != null ? audioTitle.hashCode() : 0);
        // Folds the 64-bit position into an int by XOR-ing its high and low halves. For example,
        // 5000 ms has zero high bits and contributes 5000, while C.POSITION_UNSET mixes both
        // halves.
        result = 31 * result + (int) (resumePosition ^ (resumePosition >>> 32));
        result = 31 * result + (limitedSeekRange != null ? limitedSeekRange.hashCode() : 0);
        return result;
    }

}
