package com.alletec.doris;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;

/**
 * Receives the player's and the ads' events. Both methods do nothing by default, so a listener
 * overrides only what it needs.
 */
public interface DorisPlayerOutput {

    /**
     * Player and ad events come through separate methods, so each can be overridden alone.
     */
    default void onPlayerEvent(DorisPlayerEvent event) {
    }

    default void onAdEvent(DorisAdEvent event) {
    }
}
