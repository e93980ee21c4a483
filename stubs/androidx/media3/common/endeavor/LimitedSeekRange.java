/* Stand-in for LimitedSeekRange of the maker's media3 fork (not served), written from its callers. */
package androidx.media3.common.endeavor;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

/**
 * The part of a stream that the seekbar shows: seekbar 0 is the range start. Start and end are
 * wall-clock times (ms since the epoch) placed by the window's start time, or offsets into the
 * window when they are at most ten days; {@link C#TIME_UNSET} leaves that end open. A range with
 * both ends plays a live stream as VOD. Null ranges scale nothing.
 */
public final class LimitedSeekRange {

    private static final long MAX_OFFSET_MS = 10L * 24 * 60 * 60 * 1000;

    private final long startTimeMs;
    private final long endTimeMs;
    private final boolean seekToStart;
    private long windowStartTimeMs = C.TIME_UNSET;
    private boolean playbackEnded;

    private LimitedSeekRange(long startTimeMs, long endTimeMs, boolean seekToStart) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.seekToStart = seekToStart;
    }

    public static LimitedSeekRange from(long startTimeMs, long endTimeMs, boolean seekToStart) {
        return new LimitedSeekRange(startTimeMs, endTimeMs, seekToStart);
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    /** Whether playback starts at the range start rather than at the default position. */
    public boolean isSeekToStart() {
        return seekToStart;
    }

    /** Takes the wall-clock start of the timeline's first window, which places wall-clock range times. */
    public void onTimelineChanged(Timeline timeline) {
        windowStartTimeMs = timeline.isEmpty() ? C.TIME_UNSET
                : timeline.getWindow(0, new Timeline.Window()).windowStartTimeMs;
    }

    /** True for a range with both ends set: it is shown and played as VOD, even on a live stream. */
    public static boolean isUseLiveAsVod(LimitedSeekRange range) {
        return range != null && range.startTimeMs != C.TIME_UNSET && range.endTimeMs != C.TIME_UNSET;
    }

    /** Marks playback as ended at the range end: the state reads ended and the position stays at the end. */
    public static void setPlaybackEnded(boolean playbackEnded, LimitedSeekRange range) {
        if (range != null) range.playbackEnded = playbackEnded;
    }

    public static int scalePlaybackState(int state, LimitedSeekRange range) {
        return range != null && range.playbackEnded ? Player.STATE_ENDED : state;
    }

    /** The seekbar position of a timeline position, invalid when that lies outside the range. */
    public static Position scaleTimelineToSeekbarMs(long timelineMs, LimitedSeekRange range) {
        if (range == null || timelineMs == C.TIME_UNSET) return new Position(timelineMs, false);
        long startMs = range.startMs();
        long endMs = range.toWindowMs(range.endTimeMs);
        boolean open = endMs == C.TIME_UNSET;
        boolean invalid = timelineMs < startMs || (!open && timelineMs > endMs);
        long shownMs = open ? timelineMs : range.playbackEnded ? endMs : Math.min(timelineMs, endMs);
        return new Position(Math.max(0, shownMs - startMs), invalid);
    }

    public static long scaleSeekbarToTimelineMs(long seekbarMs, LimitedSeekRange range) {
        return range == null || seekbarMs == C.TIME_UNSET ? seekbarMs : seekbarMs + range.startMs();
    }

    /** The seekbar length: the range's, or from the range start to the window end while the end is open. */
    public static long scaleDurationToSeekbarMs(long durationMs, LimitedSeekRange range) {
        if (range == null) return durationMs;
        long endMs = range.toWindowMs(range.endTimeMs);
        if (endMs == C.TIME_UNSET) endMs = durationMs;
        return endMs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0, endMs - range.startMs());
    }

    private long startMs() {
        long startMs = toWindowMs(startTimeMs);
        return startMs == C.TIME_UNSET ? 0 : startMs;
    }

    /** A range time in window time; unset while a wall-clock time has no window start to go by. */
    private long toWindowMs(long timeMs) {
        if (timeMs == C.TIME_UNSET || timeMs <= MAX_OFFSET_MS) return timeMs;
        return windowStartTimeMs == C.TIME_UNSET ? C.TIME_UNSET : timeMs - windowStartTimeMs;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LimitedSeekRange)) return false;
        LimitedSeekRange that = (LimitedSeekRange) o;
        return startTimeMs == that.startTimeMs && endTimeMs == that.endTimeMs && seekToStart == that.seekToStart;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(startTimeMs) * 31 + Long.hashCode(endTimeMs)) * 31 + (seekToStart ? 1 : 0);
    }

    /** A seekbar position, and whether the timeline position it came from lay outside the range. */
    public static final class Position {
        private final long positionMs;
        private final boolean invalid;

        Position(long positionMs, boolean invalid) {
            this.positionMs = positionMs;
            this.invalid = invalid;
        }

        public long getPositionMs() {
            return positionMs;
        }

        public boolean isInvalid() {
            return invalid;
        }
    }
}
