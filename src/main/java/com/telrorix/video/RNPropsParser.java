/*
 * Turns the React Native props map handed to the video view into the player's configuration
 * objects. parseVideoData is the main entry: it reads the props' "source" map (media, ads, DRM,
 * subtitles, analytics) and its "config" map (playlist, annotations, translations, buttons, tracks
 * policy), then calls the smaller parsers and assembles one SourceProperties through its builder.
 * parseOverlayConfig and parseRealmConfig read the same top-level props map on their own, and
 * parseVideoData also calls parseOverlayConfig to derive its clip flag. All methods are static and
 * keep no shared state, so the parsers can be called in any order. Several values arrive from
 * JavaScript in seconds and are scaled to milliseconds here.
 */
package com.telrorix.video;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.endeavor.LimitedSeekRange;

import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.util.ReadableMapUtils;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.realm.RealmConfig;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.YoSsaiProperties;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class RNPropsParser {
    private static final String TAG = RNPropsParser.class.getName();

    /**
     * Private so the class is used only through its static parsers.
     */
    private RNPropsParser() {
    }

    /**
     * Returns null when the props, the "source" map or a usable "uri" are missing; otherwise it
     * always builds a SourceProperties, with absent optional parts left null or at their defaults.
     */
    @Nullable
    public static SourceProperties parseVideoData(@Nullable ReadableMap data) {
        if (data == null) {
            return null;
        }

        final ReadableMap source = ReadableMapUtils.getMap(data, "source");
        final ReadableMap playerConfig = ReadableMapUtils.getMap(data, "config");

        if (source == null) {
            return null;
        }

        final String url = source.getString("uri");
        if (url == null || !startsWithValidScheme(url)) {
            return null;
        }

        final String id = ReadableMapUtils.getString(source, "id");
        final String extension = ReadableMapUtils.getString(source, "extension");
        final ProgramInfo programInfo = parseNowPlaying(ReadableMapUtils.getMap(source, "nowPlaying"));

        final String contentType = ReadableMapUtils.getString(source, "type");
        // The comparison is exact and case-sensitive, so a type of "live" or a missing type is
        // treated as non-live content.
        final boolean isLive = "LIVE".equals(contentType);
        final String previewUri = ReadableMapUtils.getString(source, "thumbnailsPreview");
        final String thumbnailUri = ReadableMapUtils.getString(source, "imageUri");
        final String mimeType = ReadableMapUtils.getString(source, "contentType");
        final ReadableMap config = ReadableMapUtils.getMap(source, "config");
        final String initialAudioTrack = ReadableMapUtils.getString(source, "selectedAudioTrack");
        final String initialTextTrack = ReadableMapUtils.getString(source, "selectedSubtitleTrack");
        final List<TextTrack> subtitles = parseSubtitles(ReadableMapUtils.getArray(source, "subtitles"));
        final boolean isAudioOnly = ReadableMapUtils.getBoolean(source, "isAudioOnly");

        // -1 is the "no resume position" value. A positive value is rounded and, for non-live
        // content only, scaled from seconds to milliseconds: 12.6 becomes 13 and then 13000, while
        // a live source keeps 13. Zero or a negative value is reset to -1.
        long resumePosition = -1;
        if (source.hasKey("resumePosition") && !source.isNull("resumePosition")) {
            resumePosition = Math.round(source.getDouble("resumePosition"));
            if (resumePosition > 0) {
                if (!isLive) {
                    resumePosition *= 1000;
                }
            } else {
                resumePosition = -1;
            }
        }

        final boolean shouldPlayOffline = ReadableMapUtils.getBoolean(source, "shouldPlayOffline");

        // Live content maps to the DVRLIVE Velnodex type and everything else to VOD.
        Pair<ImaCsaiProperties, YoSsaiProperties> adUnits =
                parseAdUnitsV2(isLive, source);

        // Read only to decide below whether the resume overlay is shown; any positive value
        // enables it.
        long delay = ReadableMapUtils.getInt(source, "delay");

        // The "ima" map is passed on unchanged as the DAI request parameters; without it DAI stays
        // null.
        ReadableMap imaWrapper = ReadableMapUtils.getMap(source, "ima");
        HashMap<String, Object> imaRequestParams = null;

        if (imaWrapper != null) {
            imaRequestParams = imaWrapper.toHashMap();
        }

        ActionToken actionToken = null;
        // toStringMap returns null for an empty map as well as a missing one, so an empty "drm"
        // object produces no ActionToken. Otherwise the string map is serialised to a JSON object
        // with Gson and parsed back by ActionToken.fromJson.
        Map<String, String> drm = RNPropsParser.toStringMap(ReadableMapUtils.getMap(source, "drm"));
        if (drm != null) {
            Gson gson = new Gson();
            actionToken = ActionToken.fromJson(gson.toJson(drm));
        }

        HashMap<String, Object> beaconParams = null;
        // This "config" is the one nested inside "source", not the top-level player config, so
        // beacon and Mux settings must be sent under source.config.
        if (config != null) {
            ReadableMap beaconWrapper = ReadableMapUtils.getMap(config, "beacon");
            if (beaconWrapper != null) {
                beaconParams = beaconWrapper.toHashMap();
            }
        }

        HashMap<String, Object> muxData = null;
        if (config != null) {
            ReadableMap muxWrapper = ReadableMapUtils.getMap(config, "muxData");
            if (muxWrapper != null) {
                muxData = muxWrapper.toHashMap();
            }
        }

        // The watermark is read from the source's "metadata" map after converting it to a Bundle.
        Watermark watermark = Watermark.fromMap(Arguments.toBundle(ReadableMapUtils.getMap(source, "metadata")));
        LimitedSeekRange range = generateRange(ReadableMapUtils.getMap(source, "limitedSeekableRange"));
        // A limited seek range overrides any resume position, and it also stops the resume overlay
        // below, since the range alone decides where playback can start.
        if (range != null) {
            resumePosition = -1;
        }

        // playerConfig may be null here; it is handed straight to the ReadableMapUtils getters, as
        // in the lines that follow.
        Playlist playlist = parsePlaylist(ReadableMapUtils.getMap(playerConfig, "playlist"));

        List<Annotation> annotations = parseAnnotations(ReadableMapUtils.getArray(playerConfig, "annotations"));
        String appLanguageIso = ReadableMapUtils.getString(playerConfig, "appLanguageIso");
        Map<String, String> translations = parseTranslations(ReadableMapUtils.getMap(playerConfig, "translations"));
        SourceProperties.ButtonConfig buttonConfig = parseButtonConfig(ReadableMapUtils.getMap(playerConfig, "buttons"));
        // The source map is non-null at this point, so this yields either the selected quality or
        // HIGH, never null.
        PlaybackQuality playbackQuality = parsePlaybackQuality(source);
        // Parses the overlay section again from the full props map; the clip flag is true only
        // when that overlay config yields a Tvx config.
        boolean hasClip = OverlayConfig.getTvxConfig(parseOverlayConfig(data)) != null;

        TracksPolicy tracksPolicy = parseTracksPolicy(ReadableMapUtils.getMap(playerConfig, "tracksPolicy"));

        // The resume overlay is requested only when there is no seek range, the content is not
        // live and "delay" is positive. parseNowPlaying returns ProgramInfo.EMPTY instead of null,
        // so the program getters can be called directly.
        return new SourceProperties.Builder()
                .setUrl(url)
                .setMimeType(mimeType)
                .setResumePosition(resumePosition)
                .setShouldShowResumeOverlay(range == null && !isLive && delay > 0)
                .setInitialAudioTrack(initialAudioTrack)
                .setInitialSubtitleTrack(initialTextTrack)
                .setShouldPlayOffline(shouldPlayOffline)
                .setIsAudioOnly(isAudioOnly)
                .setIsLive(isLive)
                .setImaCsai(adUnits.first)
                .setImaDai(imaRequestParams)
                .setYoSsai(adUnits.second)
                .setMux(muxData)
                .setBeacon(beaconParams)
                .setActionToken(actionToken)
                .setLimitedSeekRange(range)
                .setId(id)
                .setTitle(programInfo.getTitle())
                .setStartDate(programInfo.getStartDate())
                .setEndDate(programInfo.getEndDate())
                .setChannelLogoUrl(programInfo.getChannelLogoUrl())
                .setExtension(extension)
                .setPreviewUrl(previewUri)
                .setThumbnailUrl(thumbnailUri)
                .setWatermark(watermark)
                .setHasClip(hasClip)
                .setPlaylist(playlist)
                .setAnnotations(annotations)
                .setAppLanguageIso(appLanguageIso)
                .setTranslations(translations)
                .setButtonConfig(buttonConfig)
                .setSubtitles(subtitles)
                .setPlaybackQuality(playbackQuality)
                .setTracksPolicy(tracksPolicy)
                .build();
    }

    /**
     * Dates are read as doubles and cast to long, which truncates toward zero, so 1700000000000.9
     * becomes 1700000000000.
     */
    public static ProgramInfo parseNowPlaying(@Nullable ReadableMap data) {
        if (data == null) {
            return ProgramInfo.EMPTY;
        }

        final String title = ReadableMapUtils.getString(data, "title");
        final long startDate = (long) ReadableMapUtils.getDouble(data, "startDate");
        final long endDate = (long) ReadableMapUtils.getDouble(data, "endDate");
        final String channelLogoUrl = ReadableMapUtils.getString(data, "channelLogoUrl");

        return new ProgramInfo(title, startDate, endDate, channelLogoUrl);
    }

    /**
     * Seeds the CSAI properties from the source's own "adTagUrl", then lets each "ads.adUnits"
     * entry refine them. Insertion types and providers are compared case-insensitively; unknown
     * types are skipped. Without an "ads" map the SSAI half of the pair is null.
     */
    public static Pair<ImaCsaiProperties, YoSsaiProperties> parseAdUnitsV2(
            boolean isLive,
            @Nullable ReadableMap data) {
        ImaCsaiProperties imaCsaiProperties = ImaCsaiProperties.from(
                ReadableMapUtils.getString(data, "adTagUrl"));

        ReadableMap ads = ReadableMapUtils.getMap(data, "ads");
        if (ads == null) {
            return Pair.create(imaCsaiProperties.normalize(), null);
        }

        final YoSsaiProperties.YoVideoType yoVideoType =
                isLive ? YoSsaiProperties.YoVideoType.DVRLIVE : YoSsaiProperties.YoVideoType.VOD;

        YoSsaiProperties.Builder yoSsaiPropertiesBuilder = new YoSsaiProperties.Builder();

        final ReadableArray adUnits = ReadableMapUtils.getArray(ads, "adUnits");
        // A missing "adUnits" array gives a size of zero, so the loop is skipped and the builder
        // is left empty.
        final int unitsSize = adUnits == null ? 0 : adUnits.size();
        for (int i = 0; i < unitsSize; i++) {
            ReadableMap adUnit = adUnits.getMap(i);
            final String insertionType = ReadableMapUtils.getString(adUnit, "insertionType");
            if ("CSAI".equalsIgnoreCase(insertionType)) {
                // Each CSAI unit returns updated properties, so a later unit of the same format
                // replaces the tag URL set by an earlier one.
                imaCsaiProperties = parseImaCsaiProperties(imaCsaiProperties, adUnit);
            } else if ("SSAI".equalsIgnoreCase(insertionType)) {
                final String adProvider = ReadableMapUtils.getString(adUnit, "adProvider");
                if ("VELNODEX".equalsIgnoreCase(adProvider)) {
                    // The video type is applied only once a Velnodex unit is actually found. SSAI
                    // units from other providers are ignored.
                    yoSsaiPropertiesBuilder.setYoVideoType(yoVideoType);
                    parseYoSsaiProperties(yoSsaiPropertiesBuilder, adUnit);
                }
            }
        }

        // When a Velnodex SSAI configuration is built, all CSAI ad tags are discarded. This
        // includes the top-level "adTagUrl", so client-side and server-side ads are never returned
        // together.
        YoSsaiProperties yoSsaiProperties = yoSsaiPropertiesBuilder.build();

        if (yoSsaiProperties != null) {
            imaCsaiProperties = ImaCsaiProperties.from(null);
        }

        return Pair.create(imaCsaiProperties.normalize(), yoSsaiProperties);
    }

    /**
     * PREROLL and VOD_VMAP both fill the pre-roll slot and MIDROLL fills the mid-roll slot. A
     * fresh instance is built from the previous slots, keeping the slot not being set and always
     * carrying midRollSlateUri over. Other formats, or a missing tag URL, return the input
     * unchanged.
     */
    private static ImaCsaiProperties parseImaCsaiProperties(ImaCsaiProperties imaCsaiProperties,
                                                            ReadableMap adUnit) {
        final String adFormat = ReadableMapUtils.getString(adUnit, "adFormat");
        if ("PREROLL".equalsIgnoreCase(adFormat) || "VOD_VMAP".equalsIgnoreCase(adFormat)) {
            Uri preRollUri = parseAdTagUrl(adUnit);
            if (preRollUri != null) {
                imaCsaiProperties = ImaCsaiProperties.from(preRollUri,
                        imaCsaiProperties.midRollAdTagUri,
                        imaCsaiProperties.midRollSlateUri);
            }
        } else if ("MIDROLL".equalsIgnoreCase(adFormat)) {
            Uri midRollUri = parseAdTagUrl(adUnit);
            if (midRollUri != null) {
                imaCsaiProperties = ImaCsaiProperties.from(imaCsaiProperties.preRollAdTagUri,
                        midRollUri,
                        imaCsaiProperties.midRollSlateUri);
            }
        }

        return imaCsaiProperties;
    }

    /**
     * Null or empty tag URLs give null so the caller keeps its earlier value; any other string is
     * parsed with no further checks.
     */
    private static Uri parseAdTagUrl(ReadableMap adUnit) {
        final String adTagUrl = ReadableMapUtils.getString(adUnit, "adTagUrl");
        return TextUtils.isEmpty(adTagUrl) ? null : Uri.parse(adTagUrl);
    }

    /**
     * Appends every key/value pair of the unit's "adManifestParams" to the shared builder, so
     * params from several Velnodex units accumulate in array order. Null keys or values are passed
     * on as read.
     */
    private static void parseYoSsaiProperties(YoSsaiProperties.Builder yoSsaiPropertiesBuilder,
                                              ReadableMap adUnit) {
        ReadableArray adParams = ReadableMapUtils.getArray(adUnit, "adManifestParams");
        final int size = adParams == null ? 0 : adParams.size();
        if (size == 0) {
            return;
        }

        for (int i = 0; i < size; i++) {
            ReadableMap adParam = adParams.getMap(i);

            final String key = ReadableMapUtils.getString(adParam, "key");
            final String value = ReadableMapUtils.getString(adParam, "value");

            yoSsaiPropertiesBuilder.addAdManifestParam(key, value);
        }
    }

    /**
     * Never returns null: a missing array gives an empty list. Positions arrive in seconds and are
     * truncated to milliseconds, so 12.345 becomes 12345.
     */
    public static List<Annotation> parseAnnotations(@Nullable ReadableArray annotations) {
        List<Annotation> result = new ArrayList<>();
        if (annotations == null) {
            return result;
        }

        for (int i = 0; i < annotations.size(); i++) {
            ReadableMap annotation = annotations.getMap(i);

            final String title = ReadableMapUtils.getString(annotation, "name");
            final String thumbnailUrl = ReadableMapUtils.getString(annotation, "thumbnail");
            final long position = (long) (ReadableMapUtils.getDouble(annotation, "position") * 1000L);

            result.add(new Annotation(position, title, thumbnailUrl));
        }

        return result;
    }

    /**
     * Returns null when the playlist or its "items" array is missing; an empty array still gives a
     * Playlist with no items.
     */
    @Nullable
    private static Playlist parsePlaylist(@Nullable ReadableMap playlist) {
        if (playlist == null) {
            return null;
        }

        ReadableArray items = ReadableMapUtils.getArray(playlist, "items");
        if (items == null) {
            return null;
        }

        List<PlaylistItem> playlistItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);

            // The id is read as a double, truncated and turned into a string, so 42.0 and 42.9
            // both become "42".
            final long id = (long) ReadableMapUtils.getDouble(item, "id");
            final String title = ReadableMapUtils.getString(item, "title");
            final String thumbnail = ReadableMapUtils.getString(item, "thumbnailUrl");
            final String type = ReadableMapUtils.getString(item, "type");
            // Unlike the source's resumePosition, item positions and durations are read as ints
            // and passed on without unit conversion.
            final int resumePosition = ReadableMapUtils.getInt(item, "resumePosition");
            final int duration = ReadableMapUtils.getInt(item, "duration");

            PlaylistItem playlistItem = new PlaylistItem(
                    String.valueOf(id),
                    type,
                    title,
                    thumbnail,
                    resumePosition,
                    duration);

            playlistItems.add(playlistItem);
        }

        // A missing "headIndex" falls back to -1.
        final int headIndex = ReadableMapUtils.getInt(playlist, "headIndex", -1);

        return new Playlist(headIndex, playlistItems);
    }

    @Nullable
    private static Map<String, String> parseTranslations(@Nullable ReadableMap translations) {
        return toStringMap(translations);
    }

    /**
     * Always returns a ButtonConfig; each flag is read from the "buttons" map, which may be null
     * here and is passed to the getters as is.
     */
    private static SourceProperties.ButtonConfig parseButtonConfig(@Nullable ReadableMap buttons) {
        SourceProperties.ButtonConfig buttonConfig = new SourceProperties.ButtonConfig();
        buttonConfig.showBack = ReadableMapUtils.getBoolean(buttons, "back");
        buttonConfig.showInfo = ReadableMapUtils.getBoolean(buttons, "info");
        buttonConfig.showFullScreen = ReadableMapUtils.getBoolean(buttons, "fullscreen");
        buttonConfig.showFavourite = ReadableMapUtils.getBoolean(buttons, "favourite");
        buttonConfig.showSettings = ReadableMapUtils.getBoolean(buttons, "settings");
        buttonConfig.showZoom = ReadableMapUtils.getBoolean(buttons, "zoom");
        buttonConfig.showShare = ReadableMapUtils.getBoolean(buttons, "share");

        return buttonConfig;
    }

    /**
     * Returns null only when the array is missing; if every entry is skipped the result is an
     * empty list.
     */
    @Nullable
    private static List<TextTrack> parseSubtitles(@Nullable ReadableArray subtitles) {
        if (subtitles == null) {
            return null;
        }

        List<TextTrack> textTracks = new ArrayList<>();

        Map<String, TextTrack> subtitlesByLocale = new LinkedHashMap<>();

        for (int i = 0; i < subtitles.size(); i++) {
            ReadableMap subtitle = subtitles.getMap(i);
            final String format = ReadableMapUtils.getString(subtitle, "format");
            final String uri = ReadableMapUtils.getString(subtitle, "uri");
            // Entries without a URI, or in SCC format (any letter case), are skipped.
            if (uri == null || "scc".equalsIgnoreCase(format)) {
                continue;
            }

            final String language = ReadableMapUtils.getString(subtitle, "language");
            // The first track for each language wins and the LinkedHashMap keeps first-seen order,
            // so [en:a, fr:b, en:c] yields tracks a and b. Entries without a language share the
            // null key, so only the first of them is kept.
            if (subtitlesByLocale.get(language) == null) {
                final Uri trackUri = Uri.parse(uri);
                TextTrack textTrack = new TextTrack(trackUri, null, language);
                subtitlesByLocale.put(language, textTrack);
            }
        }

        final Set<String> subtitleLocaleKeys = subtitlesByLocale.keySet();
        for (String locale : subtitleLocaleKeys) {
            textTracks.add(subtitlesByLocale.get(locale));
        }

        return textTracks;
    }

    /**
     * Reads data.config.overlayConfig. Null props or no overlay section give null; otherwise an
     * OverlayConfig is always built, with an empty component list when "components" is absent.
     */
    public static OverlayConfig parseOverlayConfig(@Nullable ReadableMap data) {
        if (data == null) {
            return null;
        }

        ReadableMap config = ReadableMapUtils.getMap(data, "config");
        ReadableMap overlayConfig = ReadableMapUtils.getMap(config, "overlayConfig");
        if (overlayConfig == null) {
            return null;
        }

        final String overlayConfigType = ReadableMapUtils.getString(overlayConfig, "type");
        final String buttonIconUrl = ReadableMapUtils.getString(overlayConfig, "buttonIconUrl");

        List<OverlayConfig.Component> componentList = new ArrayList<>();
        ReadableArray components = ReadableMapUtils.getArray(overlayConfig, "components");
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                ReadableMap component = components.getMap(i);

                String name = ReadableMapUtils.getString(component, "name");
                String type = ReadableMapUtils.getString(component, "type");
                // Each component's "initialProps" is converted to a Bundle so it can be passed on
                // as component properties.
                Bundle initialProps = Arguments.toBundle(ReadableMapUtils.getMap(component, "initialProps"));
                componentList.add(new OverlayConfig.Component(name, type, initialProps));
            }
        }

        return new OverlayConfig(overlayConfigType, buttonIconUrl, componentList);
    }

    /**
     * Null props give a RealmConfig with builder defaults. Picture-in-picture and subtitle saving
     * come from "config", while the progress interval comes from "source" in seconds: 5 becomes
     * 5000 ms.
     */
    public static RealmConfig parseRealmConfig(@Nullable ReadableMap data) {
        if (data == null) {
            return new RealmConfig.Builder().build();
        }

        ReadableMap config = ReadableMapUtils.getMap(data, "config");
        ReadableMap source = ReadableMapUtils.getMap(data, "source");

        final boolean isPipEnabled = ReadableMapUtils.getBoolean(config, "isPipEnabled");
        final boolean shouldSaveSubtitleSelection = ReadableMapUtils.getBoolean(config, "shouldSaveSubtitleSelection");

        final long progressUpdateInterval = TimeUnit.SECONDS.toMillis(ReadableMapUtils.getInt(source, "progressUpdateInterval"));

        return new RealmConfig.Builder()
                .setPipEnabled(isPipEnabled)
                .setShouldSaveSubtitleSelection(shouldSaveSubtitleSelection)
                .setProgressUpdateInterval(progressUpdateInterval)
                .build();
    }

    /**
     * Null map gives null, a missing selection gives HIGH, and any other string is resolved by
     * PlaybackQuality.from.
     */
    @Nullable
    public static PlaybackQuality parsePlaybackQuality(@Nullable ReadableMap data) {
        if (data == null) {
            return null;
        }

        final String selectedPlaybackQuality = ReadableMapUtils.getString(data, "selectedPlaybackQuality");
        if (selectedPlaybackQuality == null) {
            return PlaybackQuality.HIGH;
        }

        return PlaybackQuality.from(selectedPlaybackQuality);
    }

    /**
     * Keeps only items that name both an audio and a subtitle type, in array order. Returns null
     * when "items" is missing or no item qualifies, so callers never get an empty policy.
     */
    @Nullable
    public static TracksPolicy parseTracksPolicy(@Nullable ReadableMap tracksPolicy) {
        List<TracksPolicy.TrackPolicy> trackPolicyList = new ArrayList<>();

        ReadableArray items = ReadableMapUtils.getArray(tracksPolicy, "items");
        if (items == null) {
            return null;
        }

        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);

            String audioType = ReadableMapUtils.getString(item, "audio");
            String subtitleType = ReadableMapUtils.getString(item, "subtitle");
            if (audioType != null && subtitleType != null) {
                trackPolicyList.add(new TracksPolicy.TrackPolicy(audioType, subtitleType));
            }
        }

        return !trackPolicyList.isEmpty() ? new TracksPolicy(trackPolicyList) : null;
    }

    /**
     * Null is returned for an empty map as well as a null one, so callers treat {} the same as an
     * absent map. Each value is read with getString, and the HashMap does not keep key order.
     */
    public static Map<String, String> toStringMap(@Nullable ReadableMap input) {
        if (input == null) {
            return null;
        }

        ReadableMapKeySetIterator itKey = input.keySetIterator();
        if (!itKey.hasNextKey()) {
            return null;
        }

        Map<String, String> map = new HashMap<>();
        while (itKey.hasNextKey()) {
            String key = itKey.nextKey();
            map.put(key, input.getString(key));
        }

        return map;
    }

    private static boolean startsWithValidScheme(String uriRaw) {
        return uriRaw.startsWith("http://")
                || uriRaw.startsWith("https://")
                || uriRaw.startsWith("content://")
                || uriRaw.startsWith("file://")
                || uriRaw.startsWith("asset://");
    }

    /**
     * Missing "start" or "end" become C.TIME_UNSET and present values are rounded, so 10.5 becomes
     * 11. seekToStart is true only when the key exists and holds true. A null map gives no range,
     * which leaves the resume position in effect.
     */
    @Nullable
    static LimitedSeekRange generateRange(ReadableMap content) {
        return content != null ? LimitedSeekRange.from(
                content.hasKey("start") ? Math.round(content.getDouble("start")) : C.TIME_UNSET,
                content.hasKey("end") ? Math.round(content.getDouble("end")) : C.TIME_UNSET,
                content.hasKey("seekToStart") && content.getBoolean("seekToStart")
        ) : null;
    }

    private static void parseTheme(@Nullable ReadableMap theme) {
    }
}
