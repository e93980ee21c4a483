/*
 * Links the stats component to its view: each updateStats call passes the PlaybackStats object
 * unchanged to DorisNerdStatsView, which formats and shows it.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.custom.ui.view.components.nerdstats.base.NerdStatsComponent;

public class DorisNerdStatsComponent extends NerdStatsComponent<DorisNerdStatsView> {

    public DorisNerdStatsComponent(DorisNerdStatsView view) {
        super(view);
    }

    @Override
    public void updateStats(PlaybackStats playbackStats) {
        view.updateStats(playbackStats);
    }
}
