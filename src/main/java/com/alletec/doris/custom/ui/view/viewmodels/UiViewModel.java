/*
 * Bundles UI-wide settings: a translation model and a right-to-left flag. The nested translation
 * model resolves keys first against a supplied map and then against a built-in English fallback
 * table. It also turns language codes into display names in the app language through
 * LocalizationService. SettingsViewModel uses it to label the "Off" entry and the track names.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.utils.StringUtils;
import com.alletec.doris.util.LocalizationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UiViewModel {

    public final UiTranslationViewModel translation;

    public final boolean isRtl;

    public UiViewModel(UiTranslationViewModel translation, boolean isRtl) {
        this.translation = translation;
        this.isRtl = isRtl;
    }

    public static class UiTranslationViewModel {


        /**
         * string(StringId) looks up id.name(), so each constant's name is the key the supplied map
         * must contain. Renaming a constant changes that key.
         */
        public enum StringId {

            resume,
            restart,

            watchingVideoOnAnotherDevice,

            youreNotAllowedVideoForbidden,

            forbiddenTerritoryMobile,

            pleaseTryAgainVideoError,
            errorLoadingVideo,

            tapToRetry,

            audio,
            subtitles,

            off,

            infoNotAvailable,

            settings,
            playbackRate,

            live,

            playbackQuality,
            qualityLow,
            qualityHigh,
            qualityAuto,

            seconds,

            playingLive,
            nowPlaying,

        }

        /**
         * Only some StringIds have a fallback. For example, restart has one but
         * watchingVideoOnAnotherDevice does not, so such keys return null when the supplied map
         * lacks them.
         */
        private static final Map<String, String> fallbackTranslations = new HashMap<String, String>() {
            {
                put(StringId.infoNotAvailable.name(), "Unknown");
                put(StringId.resume.name(), "Resume");
                put(StringId.restart.name(), "Restart");
                put(StringId.errorLoadingVideo.name(), "Playback error");
                put(StringId.tapToRetry.name(), "Tap to retry");
                put(StringId.seconds.name(), "seconds");
                put(StringId.audio.name(), "Commentary");
                put(StringId.subtitles.name(), "Subtitles");
                put(StringId.settings.name(), "Settings");
                put(StringId.playbackRate.name(), "Playback speed");
                put(StringId.off.name(), "Off");
                put(StringId.live.name(), "Live");
                put(StringId.playbackQuality.name(), "Playback Quality");
                put(StringId.qualityHigh.name(), "High");
                put(StringId.qualityLow.name(), "Low");
                put(StringId.qualityAuto.name(), "Auto");
                put(StringId.playingLive.name(), "Playing Live");
                put(StringId.nowPlaying.name(), "Now Playing");
            }
        };


        private final Map<String, String> map;
        /**
         * The language in which display names are produced. It is "en" with the no-argument
         * constructor or when lang is null.
         */
        private String appLanguageIso = "en";

        /**
         * With an empty map, every string comes from the fallback table.
         */
        public UiTranslationViewModel() {
            map = new HashMap<>();
        }

        public UiTranslationViewModel(Map<String, String> map, String lang) {
            this.map = map;
            appLanguageIso = lang == null ? "en" : lang;
        }

        public String string(StringId id) {
            return string(id.name());
        }

        /**
         * Returns the translated string for a key, falling back to the built-in text.
         */
        public String string(String key) {
            // A null map, a missing key, or a key mapped to null all fall through to the fallback
            // table.
            String value = map != null ? map.get(key) : null;
            return value == null ? fallbackTranslations.get(key) : value;
        }

        /**
         * Builds a new Locale and LocalizationService on every call. A null code, or a null label
         * from the service, yields the infoNotAvailable text ("Unknown" unless the map overrides
         * it). Otherwise the label is returned capitalized.
         */
        public String getLangDisplayName(String langIso) {
            if (langIso == null) {
                return string(StringId.infoNotAvailable);
            }
            Locale locale = new Locale(appLanguageIso);
            LocalizationService lc = new LocalizationService(locale);
            String label  = lc.getLocalizedLanguageLabel(langIso, true);
            return (label != null) ? StringUtils.capitalize(label) : string(StringId.infoNotAvailable);
        }
    }

}
