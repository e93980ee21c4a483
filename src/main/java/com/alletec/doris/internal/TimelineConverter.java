package com.alletec.doris.internal;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.endeavor.TimelineAdjuster;

/**
 * Converts between the player's timeline and the seekbar: a timeline adjuster (e.g. one that
 * leaves stitched ads out) applies first, then the limited seek range, whose start is seekbar 0.
 * A range with both ends plays live as VOD and ends playback at its end.
 */
public class TimelineConverter {

    @Nullable
    private LimitedSeekRange limitedSeekRange;
    @Nullable
    private TimelineAdjuster timelineAdjuster;
    @Nullable
    private Timeline timeline;
    private boolean playbackEnded;

    public void onTimelineChanged(Timeline timeline) {
        this.timeline = timeline;
        // The range needs the timeline to place its ends.
        if (limitedSeekRange != null) limitedSeekRange.onTimelineChanged(timeline);
    }

    public void setTimelineAdjuster(@Nullable TimelineAdjuster timelineAdjuster) {
        this.timelineAdjuster = timelineAdjuster;
    }

    /**
     * @return true when live-as-VOD changed, and with it the video type
     */
    public boolean setLimitedSeekRange(@Nullable LimitedSeekRange limitedSeekRange) {
        // Read before the swap, so the return value can compare old and new.
        boolean wasLiveAsVod = isUseLiveAsVod();
        this.limitedSeekRange = limitedSeekRange;
        // Runs after the assignment, so the new range starts not ended.
        setPlaybackEnded(false);
        // Places the new range on the current timeline at once, instead of waiting for the next
        // timeline change.
        if (limitedSeekRange != null && timeline != null) limitedSeekRange.onTimelineChanged(timeline);
        return wasLiveAsVod != isUseLiveAsVod();
    }

    @Nullable
    public LimitedSeekRange getLimitedSeekRange() {
        return limitedSeekRange;
    }

    public boolean isUseLiveAsVod() {
        return LimitedSeekRange.isUseLiveAsVod(limitedSeekRange);
    }

    public void setPlaybackEnded(boolean playbackEnded) {
        this.playbackEnded = playbackEnded;
        LimitedSeekRange.setPlaybackEnded(playbackEnded, limitedSeekRange);
    }

    public long scaleTimelineToSeekbarMs(long timelineMs) {
        // Timeline to seekbar: adjuster first, then range. The reverse direction undoes them in
        // the opposite order. C.TIME_UNSET passes through the adjuster untouched.
        if (timelineAdjuster != null && timelineMs != C.TIME_UNSET) timelineMs = timelineAdjuster.scaleTimelineToSeekbarMs(timelineMs);
        return LimitedSeekRange.scaleTimelineToSeekbarMs(timelineMs, limitedSeekRange).getPositionMs();
    }

    public long scaleSeekbarToTimelineMs(long seekbarMs) {
        long timelineMs = LimitedSeekRange.scaleSeekbarToTimelineMs(seekbarMs, limitedSeekRange);
        return timelineAdjuster != null && timelineMs != C.TIME_UNSET ? timelineAdjuster.scaleSeekbarToTimelineMs(timelineMs) : timelineMs;
    }

    public long scaleDurationToSeekbarMs(long durationMs) {
        // A duration goes through the same timeline-to-seekbar mapping of the adjuster as a
        // position does.
        if (timelineAdjuster != null && durationMs != C.TIME_UNSET) durationMs = timelineAdjuster.scaleTimelineToSeekbarMs(durationMs);
        return LimitedSeekRange.scaleDurationToSeekbarMs(durationMs, limitedSeekRange);
    }

    public int scalePlaybackState(int playbackState) {
        return LimitedSeekRange.scalePlaybackState(playbackState, limitedSeekRange);
    }

    /**
     * Called with each position update; marks playback ended when a live-as-VOD range's end is
     * reached.
     *
     * @return true when the player should pause there
     */
    public boolean onProgressUpdate(long seekbarPositionMs, long durationMs) {
        // Fires once per end. playbackEnded stays set until a new range or
        // setPlaybackEnded(false), so a position held at the end does not pause again on every
        // update. Example: a duration of 60000 and a position of 60000 ends playback.
        if (!isUseLiveAsVod() || playbackEnded || durationMs == C.TIME_UNSET || seekbarPositionMs < durationMs) {
            return false;
        }
        setPlaybackEnded(true);
        return true;
    }

    public void reset() {
        // Clears everything, unlike MultiKeyTracksHandler.reset, which keeps the request.
        limitedSeekRange = null;
        timelineAdjuster = null;
        timeline = null;
        playbackEnded = false;
    }
}
