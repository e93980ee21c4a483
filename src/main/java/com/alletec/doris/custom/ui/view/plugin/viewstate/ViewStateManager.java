package com.alletec.doris.custom.ui.view.plugin.viewstate;

import java.util.ArrayList;
import java.util.List;

/**
 * The UI state machine: holds the current state and tells its listeners of every new state and of
 * the events, such as ads, that change how states behave.
 */
public class ViewStateManager {

    private final List<StateListener> listeners = new ArrayList<>();
    /**
     * Stays none until the first setState.
     */
    private State state = State.none;

    public void addStateListener(StateListener listener) {
        // No duplicate check: a listener added twice is told twice.
        listeners.add(listener);
    }

    public State getState() {
        return state;
    }

    /**
     * Listeners hear the state even when it does not change, so it can be applied again.
     */
    public void setState(State state) {
        // Set before any listener runs, so a listener calling getState sees the new state.
        this.state = state;
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Tells the listeners of the event, then applies the current state again under it.
     */
    public void onStateChangingEvent(StateChangingEvent event) {
        for (StateListener listener : listeners) {
            listener.onStateChangingEvent(event);
        }
        setState(state);
    }

    public enum State {
        none, controls, uiHidden, seeking, fastSeeking, externalOverlay, externalLandscapeOverlay, preparing,
        restart, error, pictureInPicture, delayedLoad, playlist;

        /**
         * With no states given it returns false.
         */
        public boolean isOneOf(State... states) {
            for (State s : states) {
                if (s == this) {
                    return true;
                }
            }
            return false;
        }
    }

    public enum StateChangingEvent {
        adStarted, adEnded
    }

    public interface StateListener {
        void onStateChanged(State state);

        /**
         * Empty default, so a listener may ignore these events.
         */
        default void onStateChangingEvent(StateChangingEvent event) {
        }
    }
}
