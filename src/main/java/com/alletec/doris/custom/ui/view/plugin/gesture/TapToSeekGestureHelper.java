package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.os.Handler;

/**
 * This gesture helper implements actual seeking logic based on when
 * {@link #onTap(long, int)} is called.
 */
public class TapToSeekGestureHelper {

    /**
     * Taps more than 300 ms apart count as separate gestures, and a seek ends 300 ms after the
     * last tap.
     */
    private static final long TIME_OUT_MS = 300;

    private final long incrementMs;
    private final Handler handler;
    private final Runnable runnable;
    private final Listener listener;
    private final boolean includeSingleTap;
    private long lastTapTime;
    private long seekTimeMillis;
    private boolean seekStarted;
    private int tapCount;

    public TapToSeekGestureHelper(
            Listener listener,
            long incrementMs,
            boolean includeSingleTap) {
        this.listener = listener;
        this.incrementMs = incrementMs;
        this.includeSingleTap = includeSingleTap;
        this.handler = new Handler();
        // Runs after the timeout: reports the total only if a seek started, then resets so the
        // next tap starts afresh.
        this.runnable = () -> {
            if (seekStarted) {
                listener.onSeekEnded(seekTimeMillis);
            }
            tapCount = 0;
            seekTimeMillis = 0;
            seekStarted = false;
        };
    }

    public void onTap(long lastTapTime, int direction) {
        // Without single-tap mode, the first tap only arms the counter; only later taps that come
        // within the timeout add to the seek.
        if (tapCount != 0 || includeSingleTap) {
            // A late tap clears the count without arming again, so the next tap is treated as a
            // new first tap.
            if (lastTapTime - this.lastTapTime > TIME_OUT_MS && !includeSingleTap) {
                tapCount = 0;
            } else {
                // Each counted tap cancels the pending end and posts it again, so the seek ends
                // 300 ms after the final tap.
                handler.removeCallbacks(runnable);
                this.lastTapTime = lastTapTime;

                // Incrementing or decrementing seek time depending on direction
                seekTimeMillis = seekTimeMillis + (direction * incrementMs);
                if (!seekStarted) {
                    listener.onSeekStarted();
                    seekStarted = true;
                }
                listener.onSeekTimeChanged(seekTimeMillis, direction * incrementMs);
                handler.postDelayed(runnable, TIME_OUT_MS);
            }
        } else {
            this.lastTapTime = lastTapTime;
            seekTimeMillis = 0;
            tapCount++;
            handler.postDelayed(runnable, TIME_OUT_MS);
        }
    }

    public interface Listener {
        /**
         * Called when an accelerated seek has started.
         */
        void onSeekStarted();

        /**
         * Called when a seek operation has ended or more time has been added to it.
         * @param absoluteSeekTimeMs
         *         Absolute seek time, relative to the current item
         * @param seekIncrementMs
         *         The value that was added to the previous seek
         */
        void onSeekTimeChanged(long absoluteSeekTimeMs, long seekIncrementMs);

        /**
         * Called when seeking should end.
         * @param absoluteSeekTimeMs
         *         Total seek time, the sum of all increments.
         */
        void onSeekEnded(long absoluteSeekTimeMs);
    }

}
