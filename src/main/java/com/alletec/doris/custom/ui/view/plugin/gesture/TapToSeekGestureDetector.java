package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager.State;
import com.alletec.doris.custom.utils.ScreenUtils;

/**
 * For this gesture detector to be operational, the tap gesture must be sent to
 * {@link #onTouchEvent(MotionEvent)} and state changes to {@link #onStateChanged(State)};
 *
 * This class just calculates the seek time increment/decrement and forwards it to the listener.
 * It's up to the listener to actually seek, update the view, etc.
 */
public class TapToSeekGestureDetector {

    private final TapToSeekGestureHelper seekGestureHelper;
    private final float touchSlop;

    private State state = State.none;
    private boolean rewindEnabled = true;
    private boolean forwardEnabled = true;
    // Used to calculate whether a tap on UI or a touch event might be interpreted as a drag,
    // in which case the tap on UI should not have any action
    private float initialTouchX;
    private float initialTouchY;

    public TapToSeekGestureDetector(
            Context context,
            TapToSeekGestureHelper.Listener seekGestureListener) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Each tap seeks 10 s. Single taps are excluded, so seeking starts on the second tap
        // within the timeout.
        seekGestureHelper = new TapToSeekGestureHelper(seekGestureListener, 10000L, false);
    }

    public void onTouchEvent(MotionEvent event) {
        // Touches are ignored unless the player is in a controls, hidden-UI or seeking state.
        if (!state.isOneOf(State.controls, State.uiHidden,
                State.seeking, State.fastSeeking)) {
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are stored so the slop check does not depend on view
                // offsets.
                initialTouchX = Math.abs(event.getRawX());
                initialTouchY = Math.abs(event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float motionX = Math.abs(initialTouchX - Math.abs(event.getRawX()));
                float motionY = Math.abs(initialTouchY - Math.abs(event.getRawY()));
                // Don't skip, this will likely be treated as a drag gesture
                if (motionX > touchSlop || motionY > touchSlop) {
                    return;
                }

                // Direction of the seek
                int direction = (int)event.getX() > ScreenUtils.getScreenWidth() / 2 ? 1 : -1;
                if (direction == 1 && !forwardEnabled) {
                    return;
                }
                if (direction == -1 && !rewindEnabled) {
                    return;
                }

                seekGestureHelper.onTap(event.getEventTime(), direction);
                break;
        }
    }

    /**
     * Determines whether touch events are handled in the new state.
     * @param state
     *         New state
     */
    public void onStateChanged(State state) {
        this.state = state;
    }

    public void enableRewind(boolean rewindEnabled) {
        this.rewindEnabled = rewindEnabled;
    }

    public void enableForward(boolean forwardEnabled) {
        this.forwardEnabled = forwardEnabled;
    }

}
