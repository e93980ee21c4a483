/*
 * Holds fixed tuning values for adaptive bitrate switching, buffer loading and default playback
 * setup, plus a check that rejects implausibly small epoch timestamps.
 */
package com.alletec.doris;

import java.util.concurrent.TimeUnit;

public final class Constants {

    // ExoPlayer constants
    public static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 25000;
    public static final int MAX_DURATION_FOR_QUALITY_DECREASE_MS = 50000;
    public static final int MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25000;
    public static final boolean DEFAULT_PLAY_WHEN_READY = true;
    public static final float BANDWIDTH_FRACTION = 0.7f;
    public static final String DEFAULT_USER_AGENT = "ExoDoris";
    // Default LoadControl Values
    public static final int LOAD_CONTROL_START_BUFFER_MS = 2000;
    public static final int LOAD_CONTROL_BUFFER_MS = 60000;
    public static final int LOAD_CONTROL_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    /**
     * The private constructor keeps this holder of static values from being instantiated.
     */
    private Constants() {
    }

    /**
     * Ignore automatically too small values (initial/invalid value, manipulation)
     */
    public static boolean isValidTimeStamp(long time) {
        // The cutoff is 10 days in milliseconds (864,000,000), so zero and small offsets fail
        // while ordinary wall-clock epoch times pass.
        return time > TimeUnit.DAYS.toMillis(10);
    }

}
