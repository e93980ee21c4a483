package com.alletec.doris.custom.ui.view.components.nerdstats.base;

import com.alletec.doris.analytics.PlaybackStats;

/**
 * Interface that contains input and output operations.
 *
 * <p>This interface should be implemented by Stateless component.
 */
public interface INerdStatsComponent {

    /**
     * Input operations.
     */
    interface Input {

        /**
         * Called when updating the stats.
         */
        default void updateStats(PlaybackStats playbackStats) {
        }
    }

    /**
     * Output operations.
     */
    interface Output {

        /**
         * Called when the nerd stats close button is clicked.
         */
        default void onClose() {
        }
    }
}
