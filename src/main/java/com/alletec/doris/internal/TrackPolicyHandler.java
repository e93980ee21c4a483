package com.alletec.doris.internal;

import androidx.annotation.Nullable;

import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.util.LocalizationService;
import com.alletec.doris.util.TextUtils;

import java.util.Locale;

/**
 * Finds the tracks policy for an audio language, and keeps whether the user may choose subtitles
 * (not while a policy shows its subtitle).
 */
public class TrackPolicyHandler {

    /**
     * Built once from the locale at class load and shared by all instances.
     */
    private static final LocalizationService localizationService = new LocalizationService(Locale.getDefault());
    @Nullable
    private final TracksPolicy tracksPolicy;
    /**
     * Subtitles may be chosen until enableSubtitle(false).
     */
    private boolean subtitleEnabled = true;

    public TrackPolicyHandler(@Nullable TracksPolicy tracksPolicy) {
        this.tracksPolicy = tracksPolicy;
    }

    /**
     * The first policy whose audio is the given language, in any ISO 639 form (e.g. "en" and
     * "eng"), or null.
     */
    @Nullable
    public TracksPolicy.TrackPolicy getTrackPolicyForAudio(@Nullable String language) {
        // No policies or no language means no policy.
        if (tracksPolicy == null || tracksPolicy.getTrackPolicies() == null || language == null) return null;
        String canonical = localizationService.getCanonicalLanguageCode(language);
        // List order decides which policy wins when several match.
        for (TracksPolicy.TrackPolicy policy : tracksPolicy.getTrackPolicies()) {
            String audio = policy.getAudio();
            // The literal comparison comes first, so codes that canonicalisation does not handle
            // still match as written.
            if (TextUtils.equalsIgnoreCase(audio, language)
                    || (audio != null && TextUtils.equalsIgnoreCase(localizationService.getCanonicalLanguageCode(audio), canonical))) {
                return policy;
            }
        }
        return null;
    }

    public void enableSubtitle(boolean enabled) {
        subtitleEnabled = enabled;
    }

    public boolean isSubtitleEnabled() {
        return subtitleEnabled;
    }
}
