package com.alletec.doris.entity;

import java.util.List;

/**
 * Subtitles to turn on for given audio languages.
 */
public class TracksPolicy {

    private final List<TrackPolicy> trackPolicies;

    public TracksPolicy(List<TrackPolicy> trackPolicies) {
        // The list is kept as given, not copied, so the caller's later changes show here.
        this.trackPolicies = trackPolicies;
    }

    public List<TrackPolicy> getTrackPolicies() {
        return trackPolicies;
    }

    /**
     * While the audio is in {@code audio}, the subtitle {@code subtitle} (a name or language) is
     * shown.
     */
    public static class TrackPolicy {
        private final String audio;
        private final String subtitle;

        /**
         * Neither value is checked or changed here.
         */
        public TrackPolicy(String audio, String subtitle) {
            this.audio = audio;
            this.subtitle = subtitle;
        }

        public String getAudio() {
            return audio;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }
}
