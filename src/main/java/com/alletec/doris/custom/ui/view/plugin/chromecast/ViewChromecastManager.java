package com.alletec.doris.custom.ui.view.plugin.chromecast;

import com.google.android.gms.cast.framework.CastStateListener;

/**
 * Gives the player UI the initial cast state and lets it subscribe to later cast state changes.
 */
public interface ViewChromecastManager {
    /**
     * Returns the current Chromecast state.
     * @return the current state value
     */
    int getInitialCastState();

    /**
     * Adds listener for changes in the cast state. The state can be one of
     * {@link CastState#NO_DEVICES_AVAILABLE}, {@link CastState#NOT_CONNECTED},
     * {@link CastState#CONNECTING} or {@link CastState#CONNECTED}.
     * @param castStateListener
     *         The listener that will run
     */
    void addCastStateListener(CastStateListener castStateListener);

    /**
     * Removes listener
     * @param castStateListener
     *         The listener that will be removed
     */
    void removeCastStateListener(CastStateListener castStateListener);
}
