package com.alletec.doris.entity;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * A mutable event holder: the public fields are set by whoever builds the event and are never
 * validated.
 */
public class DorisAdEvent {

    public enum Event {

        /**
         * Triggered whenever the ad markers were updated
         */
        AD_MARKERS_CHANGED,

        /**
         * Triggered when ad playback is about to start
         */
        AD_BREAK_STARTED,

        /**
         * Triggered when an ad playback has ended
         */
        AD_BREAK_ENDED,

        /**
         * Triggered when ad playback has started
         */
        AD_STARTED,

        /**
         * Triggered when the first quartile of an ad has finished playing
         */
        AD_FIRST_QUARTILE,

        /**
         * Triggered when the second quartile of an ad has finished playing
         */
        AD_MIDPOINT,

        /**
         * Triggered when the third quartile of an ad has finished playing
         */
        AD_THIRD_QUARTILE,

        /**
         * Triggered when an ad has completed playing
         */
        AD_ENDED,

        /**
         * Triggered when an ad is being loaded
         */
        AD_LOADING,

        /**
         * Triggered when an ad has been loaded
         */
        AD_LOADED,

        /**
         * Triggered when ad playback has paused
         */
        AD_PAUSED,

        /**
         * Triggered when ad playback has resumed
         */
        AD_RESUMED,

        /**
         * Triggered when the user chooses to skip the ad (if skippable)
         */
        AD_SKIPPED,

        /**
         * Triggered when the user clicks on an ad
         */
        AD_CLICKED,

        AD_TAPPED,

        /**
         * Triggered when step-back support is enabled on a YoSSAI source and the ad playback position breached the first ad marker
         * Only relevant to YOSSAI Sources
         */
        REQUIRE_AD_TAG_PARAMETERS,

        /**
         * Triggered when an error occurs within an ad
         */
        ERROR,

        UNKNOWN
    }

    public enum AdType {
        IMA_CSAI,
        IMA_CSAI_LIVE,
        IMA_DAI,
        YO_SSAI
    }

    @NonNull
    public Event event = Event.UNKNOWN;

    @NonNull
    public Details details = new Details();

    /**
     * Details are always fresh and empty here; callers fill the fields after creation.
     */
    public static DorisAdEvent of(Event event) {
        DorisAdEvent e = new DorisAdEvent();
        e.event = event;
        return e;
    }

    @Override
    public String toString() {
        return "DorisAdEvent{" +
                "type=" + event +
                ", details=" + details +
                '}';
    }

    public static class Details {
        /**
         * -1 marks every numeric field as unset; a real zero duration or position stays
         * distinguishable from missing.
         */
        public long durationMs = -1;
        public long positionMs = -1;

        public AdType adType;
        public AdMarkers adMarkers;

        public int width = -1;
        public int height = -1;
        public String streamId;
        public String eventType;
        public String contentType;
        public String adId;
        public String adUniversalId;
        public String creativeId;
        public int adIndex = -1;
        public int totalAds = -1;

        public Exception error;

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("Details{");

            stringBuilder.append("adType=").append(adType);

            if (eventType != null) {
                stringBuilder.append(", eventType=").append(eventType);
            }

            if (streamId != null) {
                stringBuilder.append(", streamId=").append(streamId);
            }

            // Only one of markers, error or per-ad fields is printed, in that priority; an event
            // carrying both markers and an error shows the markers only.
            if (adMarkers != null) {
                stringBuilder.append(", adMarkers=").append(adMarkers);
            } else if (error != null) {
                stringBuilder.append(", error=").append(error.getMessage());
            } else if (adId != null) {
                stringBuilder.append(", adId=").append(adId);
                stringBuilder.append(", contentType=").append(contentType);
                stringBuilder.append(", durationMs=").append(durationMs);
                stringBuilder.append(", width=").append(width);
                stringBuilder.append(", height=").append(height);
                stringBuilder.append(", adIndex=").append(adIndex);
                stringBuilder.append(", totalAds=").append(totalAds);
            }

            // -1 is the unset sentinel for positionMs, so it is left out of the output rather than
            // printed.
            if (positionMs != -1) {
                stringBuilder.append(", positionMs=").append(positionMs);
            }

            stringBuilder.append("}");

            return stringBuilder.toString();
        }
    }

    public static class AdMarkers {
        // Time of the ad groups, in milliseconds
        public final long[] adGroupTimesMs;

        // This array contains whether an ad group already included in the markers has been played
        public final boolean[] playedAdGroups;

        public AdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {
            // Copying happens only when the count differs from the array length, so a full-length
            // array is kept by reference and later writes to it by the caller show up in these
            // markers. An adGroupCount larger than the length pads with 0 and false, because
            // Arrays.copyOf fills the extra slots that way.
            boolean needsCopy = adGroupCount != adGroupTimesMs.length;
            this.adGroupTimesMs = needsCopy ? Arrays.copyOf(adGroupTimesMs, adGroupCount) : adGroupTimesMs;
            // Both arrays are truncated by the same rule, so playedAdGroups must be at least as
            // long as the count whenever adGroupTimesMs is not exactly that length; a shorter
            // boolean array is padded with false, not rejected.
            this.playedAdGroups = needsCopy ? Arrays.copyOf(playedAdGroups, adGroupCount) : playedAdGroups;
        }

        @Override
        public String toString() {
            return "AdMarkers{" +
                    "adGroupTimesMs=" + Arrays.toString(adGroupTimesMs) +
                    ", playedAdGroups=" + Arrays.toString(playedAdGroups) +
                    '}';
        }
    }

}
