/* Stand-in for TimelineAdjuster of the maker's media3 fork (not served), written from its callers. */
package androidx.media3.common.endeavor;

/**
 * Maps between player timeline time and seekbar time, for example to leave stitched ads off the
 * seekbar. The defaults change nothing.
 */
public interface TimelineAdjuster {

    default long scaleTimelineToSeekbarMs(long timelineMs) {
        return timelineMs;
    }

    default long scaleSeekbarToTimelineMs(long seekbarMs) {
        return seekbarMs;
    }
}
