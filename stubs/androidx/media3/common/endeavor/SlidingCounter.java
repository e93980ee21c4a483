/* Stand-in for SlidingCounter of the maker's media3 fork (not served), written from its callers. */
package androidx.media3.common.endeavor;

import java.util.ArrayDeque;

/** Counts hits within the last 120 s and tells when {@code capacity} of them fall inside. */
public final class SlidingCounter {

    private static final long WINDOW_MS = 120_000;

    private final int capacity;
    private final ArrayDeque<Long> hitTimesMs = new ArrayDeque<>();

    public SlidingCounter(int capacity) {
        this.capacity = capacity;
    }

    /** Adds a hit at {@code timeMs}; true once {@code capacity} hits lie within 120 s of it. */
    public boolean add(long timeMs) {
        hitTimesMs.addLast(timeMs);
        while (hitTimesMs.peekFirst() <= timeMs - WINDOW_MS) hitTimesMs.removeFirst();
        return hitTimesMs.size() >= capacity;
    }

    public void reset() {
        hitTimesMs.clear();
    }
}
