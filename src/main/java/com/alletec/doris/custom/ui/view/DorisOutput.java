package com.alletec.doris.custom.ui.view;

import com.alletec.doris.DorisPlayerOutput;

/**
 * Receives the view's events beside the player's and the ads' events.
 */
public interface DorisOutput extends DorisPlayerOutput {

    /**
     * Called for user actions on the player view, next to the player and ad events.
     */
    void onViewEvent(DorisViewEvent viewEvent);
}
