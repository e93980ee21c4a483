/*
 * Throttles progress events to JS by elapsed wall-clock time rather than by playback position, so
 * pauses and seeks do not reset the pacing. Each update that passes forwards all four timings
 * together with the shared view type, whose flags are read at send time.
 */
package com.telrorix.video.dorisui.plugin;

import android.os.SystemClock;

import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;
import com.telrorix.video.RNDiceVideoEventEmitter;
import com.telrorix.video.dorisui.JsViewType;
import com.telrorix.video.dorisui.realm.RealmConfig;

/**
 * Sends the player's position to JS as progress events, at most once per the realm's progress
 * update interval (every position update when the interval is 0).
 */
public class JsProgressPlugin implements Plugin {
    private final RNDiceVideoEventEmitter eventEmitter;
    private final RealmConfig realmConfig;
    private final JsViewType jsViewType;
    /**
     * -1 means nothing has been sent yet, so the first update always goes through whatever the
     * interval.
     */
    private long lastSentAt = -1;

    public JsProgressPlugin(RNDiceVideoEventEmitter eventEmitter, RealmConfig realmConfig, JsViewType jsViewType) {
        this.eventEmitter = eventEmitter;
        this.realmConfig = realmConfig;
        this.jsViewType = jsViewType;
    }

    @Override
    public void currentPlaybackTimeChanged(long currentTimeMs, long positionMs, long bufferedMs, long durationMs) {
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
        // changes cannot stall the events or bunch them up.
        long now = SystemClock.elapsedRealtime();
        // With an interval of 0 the difference is never below it, so every update is sent; with
        // 1000, a send at 5000 skips 5600 and sends again at 6000.
        if (lastSentAt >= 0 && now - lastSentAt < realmConfig.getProgressUpdateInterval()) {
            return;
        }
        lastSentAt = now;
        eventEmitter.progressChanged(currentTimeMs, positionMs, bufferedMs, durationMs, jsViewType);
    }

    @Override
    public void videoLoaded(VideoType videoType) {
    }

    @Override
    public void videoEnded() {
    }

    @Override
    public void released() {
    }
}
