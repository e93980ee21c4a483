/*
 * Holds everything needed to start a piece of content in four parts: stream settings in Source,
 * descriptive Metadata, a Translation map and ButtonConfig. The Builder creates one of each up
 * front, every setter writes into them, and build() hands those same instances to the result. The
 * part references are final but their fields are public and mutable, so later builder calls or
 * direct writes still change a built SourceProperties. resumePosition starts at -1 as the marker
 * for no resume, and hasToResume reads it. setButtonConfig copies its flags into the builder's own
 * object instead of storing the caller's.
 */
package com.alletec.doris.custom.ui;

import androidx.media3.common.endeavor.LimitedSeekRange;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.YoSsaiProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceProperties {

    public final Source source;
    public final Metadata metadata;
    public final Translation translation;
    public final ButtonConfig buttonConfig;

    public SourceProperties(Source source, Metadata metadata, Translation translation, ButtonConfig buttonConfig) {
        this.source = source;
        this.metadata = metadata;
        this.translation = translation;
        this.buttonConfig = buttonConfig;
    }

    public boolean hasToResume() {
        // -1 is the default set in Source, and any other value counts as a resume request,
        // including 0. For example, setResumePosition(0) gives true, while setResumePosition(-1)
        // gives false.
        return source.resumePosition != -1;
    }

    public boolean hasImaCsaiPreRoll() {
        // Needs imaCsai to be present and its pre-roll URI to be set. An object with only a
        // mid-roll URI gives false here and true in hasImaCsaiMidRoll.
        return source.imaCsai != null && source.imaCsai.preRollAdTagUri != null;
    }

    public boolean hasImaCsaiMidRoll() {
        return source.imaCsai != null && source.imaCsai.midRollAdTagUri != null;
    }

    public static class Builder {
        /**
         * Each part exists from the start, so build() never passes null parts, and fields left
         * unset keep the defaults declared in the part classes.
         */
        private final Source source = new Source();
        private final Metadata metadata = new Metadata();
        private final Translation translation = new Translation();
        private final ButtonConfig buttonConfig = new ButtonConfig();

        public Builder() {
        }

        public Builder setUrl(String url) {
            this.source.url = url;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.source.mimeType = mimeType;
            return this;
        }

        /**
         * Passing -1 is the same as never calling this, as far as hasToResume is concerned.
         */
        public Builder setResumePosition(long resumePosition) {
            this.source.resumePosition = resumePosition;
            return this;
        }

        public Builder setShouldShowResumeOverlay(boolean shouldShowResumeOverlay) {
            this.source.shouldShowResumeOverlay = shouldShowResumeOverlay;
            return this;
        }

        public Builder setInitialAudioTrack(String initialAudioTrack) {
            this.source.initialAudioTrack = initialAudioTrack;
            return this;
        }

        public Builder setInitialSubtitleTrack(String initialSubtitleTrack) {
            this.source.initialSubtitleTrack = initialSubtitleTrack;
            return this;
        }

        public Builder setTracksPolicy(TracksPolicy tracksPolicy) {
            this.source.tracksPolicy = tracksPolicy;
            return this;
        }

        public Builder setPlaybackQuality(PlaybackQuality playbackQuality) {
            this.source.playbackQuality = playbackQuality;
            return this;
        }

        public Builder setAppLanguageIso(String appLanguageIso) {
            source.appLanguageIso = appLanguageIso;
            return this;
        }

        public Builder setSubtitles(List<TextTrack> subtitles) {
            this.source.subtitles = subtitles;
            return this;
        }

        public Builder setShouldPlayOffline(boolean shouldPlayOffline) {
            this.source.shouldPlayOffline = shouldPlayOffline;
            return this;
        }

        public Builder setIsAudioOnly(boolean isAudioOnly) {
            this.source.isAudioOnly = isAudioOnly;
            return this;
        }

        public Builder setIsLive(boolean isLive) {
            this.source.isLive = isLive;
            return this;
        }

        public Builder setImaCsai(ImaCsaiProperties imaCsai) {
            this.source.imaCsai = imaCsai;
            return this;
        }

        /**
         * The map is stored as given and not copied, so later changes made by the caller show
         * through. The same holds for the other map and list setters.
         */
        public Builder setImaDai(Map<String, Object> imaDai) {
            this.source.imaDai = imaDai;
            return this;
        }

        public Builder setYoSsai(YoSsaiProperties yossai) {
            this.source.yossai = yossai;
            return this;
        }

        public Builder setMux(Map<String, Object> mux) {
            this.source.mux = mux;
            return this;
        }

        public Builder setBeacon(Map<String, Object> beacon) {
            this.source.beacon = beacon;
            return this;
        }

        public Builder setActionToken(ActionToken actionToken) {
            this.source.actionToken = actionToken;
            return this;
        }

        public Builder setLimitedSeekRange(LimitedSeekRange limitedSeekRange) {
            source.limitedSeekRange = limitedSeekRange;
            return this;
        }

        public Builder setId(String id) {
            this.metadata.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.metadata.title = title;
            return this;
        }

        public Builder setStartDate(long startDate) {
            this.metadata.startDate = startDate;
            return this;
        }

        public Builder setEndDate(long endDate) {
            this.metadata.endDate = endDate;
            return this;
        }

        public Builder setChannelLogoUrl(String channelLogoUrl) {
            this.metadata.channelLogoUrl = channelLogoUrl;
            return this;
        }

        public Builder setExtension(String extension) {
            this.metadata.extension = extension;
            return this;
        }

        public Builder setPreviewUrl(String previewUrl) {
            this.metadata.previewUrl = previewUrl;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.metadata.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setWatermark(Watermark watermark) {
            this.metadata.watermark = watermark;
            return this;
        }

        public Builder setAnnotations(List<Annotation> annotations) {
            this.metadata.annotations = annotations;
            return this;
        }

        public Builder setPlaylist(Playlist playlist) {
            this.metadata.playlist = playlist;
            return this;
        }

        public Builder setHasClip(boolean hasClip) {
            this.metadata.hasClip = hasClip;
            return this;
        }

        public Builder setTranslations(Map<String, String> map) {
            // Replaces the default empty map with the caller's map itself, which may be null.
            translation.map = map;
            return this;
        }

        public Builder setButtonConfig(ButtonConfig buttonConfig) {
            // Copies each flag instead of keeping the caller's object, so later changes to that
            // object do not reach the builder. A null argument throws NullPointerException.
            this.buttonConfig.showBack = buttonConfig.showBack;
            this.buttonConfig.showInfo = buttonConfig.showInfo;
            this.buttonConfig.showFullScreen = buttonConfig.showFullScreen;
            this.buttonConfig.showFavourite = buttonConfig.showFavourite;
            this.buttonConfig.showSettings = buttonConfig.showSettings;
            this.buttonConfig.showZoom = buttonConfig.showZoom;
            this.buttonConfig.showShare = buttonConfig.showShare;
            return this;
        }

        public SourceProperties build() {
            // Passes the builder's own objects, not copies. Two build() calls give results that
            // share state, and a setter called after build still changes an earlier result.
            return new SourceProperties(source, metadata, translation, buttonConfig);
        }
    }

    public static class Source {
        public String url;
        /**
         * -1 means no resume position. Only hasToResume compares against it.
         */
        public long resumePosition = -1;
        public boolean shouldShowResumeOverlay;
        public String initialAudioTrack;
        public String initialSubtitleTrack;
        public TracksPolicy tracksPolicy;
        public List<TextTrack> subtitles;
        public ImaCsaiProperties imaCsai;
        public YoSsaiProperties yossai;
        public Map<String, Object> mux;
        public Map<String, Object> beacon;
        public ActionToken actionToken;
        public LimitedSeekRange limitedSeekRange;
        public boolean shouldPlayOffline;
        public PlaybackQuality playbackQuality;
        public String mimeType;
        public Map<String, Object> imaDai;
        public boolean isAudioOnly;
        public boolean isLive;
        public String appLanguageIso;
    }

    public static class Metadata {
        public String id;
        public String title;
        public long startDate;
        public long endDate;
        public String channelLogoUrl;
        public String extension;
        public String previewUrl;
        public String thumbnailUrl;
        public Watermark watermark;
        public List<Annotation> annotations;
        public Playlist playlist;
        public boolean hasClip;
    }

    public static class Translation {
        /**
         * Starts as an empty map, so a Translation built without setTranslations holds an empty
         * map rather than null.
         */
        public Map<String, String> map = new HashMap<>();
    }

    public static class ButtonConfig {
        /**
         * Each flag is false unless setButtonConfig copies in a true value.
         */
        public boolean showBack;
        public boolean showInfo;
        public boolean showFullScreen;
        public boolean showFavourite;
        public boolean showSettings;
        public boolean showZoom;
        public boolean showShare;
    }
}
