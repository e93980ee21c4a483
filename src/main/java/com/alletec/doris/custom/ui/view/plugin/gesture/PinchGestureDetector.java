/*
 * Collects a whole scale gesture and, when it ends, reports one pinch out or pinch in depending on
 * whether the fingers ended farther apart or closer than at the start.
 */
package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.view.ScaleGestureDetector;

/**
 * Turns a finished scale gesture into a pinch out (fingers moved apart) or a pinch in.
 */
public class PinchGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {

    private final PinchGestureListener listener;
    private float scale;

    public PinchGestureDetector(PinchGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Each gesture starts from a neutral factor, so earlier gestures do not carry over.
        scale = 1f;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning true makes the detector measure each factor from the previous event, so the
        // product is the total change: 1.1 then 1.2 gives 1.32.
        scale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // A total of exactly 1 reports nothing.
        if (scale > 1f) {
            listener.onPinchOut();
        } else if (scale < 1f) {
            listener.onPinchIn();
        }
    }

    public interface PinchGestureListener {
        void onPinchOut();

        void onPinchIn();
    }
}
