package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;

import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;

/**
 * Provides tap, pinch and seek gesture events that can be observed by an initialized
 * {@link Output}. It's up to the output to actually seek, update the view etc.
 */
public class ViewGestureManager implements ViewStateManager.StateListener {

    /**
     * A no-op default output lets events be dropped safely until setOutput is called.
     */
    private Output output = new Output() {};

    private GestureDetector.SimpleOnGestureListener simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Rejects events whose masked action is not ACTION_DOWN before reporting a tap.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            output.onTap();
            return true;
        }
    };

    private PinchGestureDetector pinchGestureDetector = new PinchGestureDetector(new PinchGestureDetector.PinchGestureListener() {
        @Override
        public void onPinchOut() {
            output.onPinchOut();
        }

        @Override
        public void onPinchIn() {
            output.onPinchIn();
        }
    });
    private TapToSeekGestureHelper.Listener seekGestureListener = new TapToSeekGestureHelper.Listener() {
        @Override
        public void onSeekStarted() {
            output.onSeekStarted();
        }

        @Override
        public void onSeekTimeChanged(long absoluteSeekTimeMs, long seekIncrementMs) {
            output.onSeekTimeChanged(absoluteSeekTimeMs, seekIncrementMs);
        }

        @Override
        public void onSeekEnded(long absoluteSeekTimeMs) {
            output.onSeekEnded(absoluteSeekTimeMs);
        }
    };
    private final GestureDetectorCompat tapGestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final TapToSeekGestureDetector seekGestureDetector;

    public ViewGestureManager(Context context) {
        tapGestureDetector = new GestureDetectorCompat(context, simpleGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, pinchGestureDetector);
        seekGestureDetector = new TapToSeekGestureDetector(context, seekGestureListener);
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Every event goes to all three detectors, so a single touch can both tap and seek.
     */
    public void onTouchEvent(MotionEvent motionEvent) {
        tapGestureDetector.onTouchEvent(motionEvent);
        seekGestureDetector.onTouchEvent(motionEvent);
        scaleGestureDetector.onTouchEvent(motionEvent);
    }

    public void enableRewindSeekGestureDetection(boolean enable) {
        seekGestureDetector.enableRewind(enable);
    }

    public void enableForwardSeekGestureDetection(boolean enable) {
        seekGestureDetector.enableForward(enable);
    }

    @Override
    public void onStateChanged(ViewStateManager.State state) {
        seekGestureDetector.onStateChanged(state);
    }

    @Override
    public void onStateChangingEvent(ViewStateManager.StateChangingEvent event) {
        // Seek taps are disabled in both directions during ads and re-enabled when the ad ends.
        switch (event) {
            case adStarted:
                enableRewindSeekGestureDetection(false);
                enableForwardSeekGestureDetection(false);
                break;
            case adEnded:
                enableForwardSeekGestureDetection(true);
                enableRewindSeekGestureDetection(true);
                break;
        }
    }

    public interface Output {
        /**
         * Called when the view is single-tapped.
         */
        default void onTap() {}

        /**
         * Called when an accelerated seek has started.
         */
        default void onSeekStarted() {}

        /**
         * Called when a seek operation has ended or more time has been added to it.
         * @param absoluteSeekTimeMs
         *         Absolute seek time, relative to the current item
         * @param seekIncrementMs
         *         The value that was added to the previous seek
         */
        default void onSeekTimeChanged(long absoluteSeekTimeMs, long seekIncrementMs) {}

        /**
         * Called when seeking should end.
         * @param absoluteSeekTimeMs
         *         Total seek time, the sum of all increments.
         */
        default void onSeekEnded(long absoluteSeekTimeMs) {}

        /**
         * Called when the two fingers are moved closer together.
         */
        default void onPinchIn() {}

        /**
         * Called when the two fingers are moved further apart.
         */
        default void onPinchOut() {}
    }
}
