/*
 * Holds immutable settings made through the nested builder. The private constructor copies the
 * builder's values into final fields once, so changing the builder afterwards does not alter a
 * config that was already built.
 */
package com.telrorix.video.dorisui.realm;

/**
 * Per-realm player settings from the JS config: picture-in-picture, whether a subtitle choice is
 * saved for the next videos, and how often progress is sent to JS (ms; 0 sends every update).
 */
public class RealmConfig {
    private final boolean pipEnabled;
    private final boolean shouldSaveSubtitleSelection;
    private final long progressUpdateInterval;

    private RealmConfig(Builder builder) {
        pipEnabled = builder.pipEnabled;
        shouldSaveSubtitleSelection = builder.shouldSaveSubtitleSelection;
        progressUpdateInterval = builder.progressUpdateInterval;
    }

    public boolean isPictureInPictureEnabled() {
        return pipEnabled;
    }

    public boolean shouldSaveSubtitleSelection() {
        return shouldSaveSubtitleSelection;
    }

    public long getProgressUpdateInterval() {
        return progressUpdateInterval;
    }

    /**
     * Fields left unset keep Java defaults: false for both flags, and an interval of 0, which
     * sends progress on every position update.
     */
    public static class Builder {
        private boolean pipEnabled;
        private boolean shouldSaveSubtitleSelection;
        private long progressUpdateInterval;

        public Builder setPipEnabled(boolean pipEnabled) {
            this.pipEnabled = pipEnabled;
            return this;
        }

        public Builder setShouldSaveSubtitleSelection(boolean shouldSaveSubtitleSelection) {
            this.shouldSaveSubtitleSelection = shouldSaveSubtitleSelection;
            return this;
        }

        public Builder setProgressUpdateInterval(long progressUpdateInterval) {
            this.progressUpdateInterval = progressUpdateInterval;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can be
         * changed and built again.
         */
        public RealmConfig build() {
            return new RealmConfig(this);
        }
    }
}
