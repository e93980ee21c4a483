package com.telrorix.video.dorisui.plugin;

import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;
import com.telrorix.video.RNDiceVideoEventEmitter;
import com.telrorix.video.ads.RNImaDaiSource;

/**
 * Asks JS for new IMA DAI ad tag parameters, without blocking playback, once the live position comes
 * within a minute of the end of their validity; JS answers with the replaceAdTagParameters command.
 * Asked once per validity window; parameters without a window (equal dates) are never renewed.
 */
public class AdParameterPlugin implements Plugin {
    private static final long RENEW_BEFORE_MS = 60_000;

    private final RNDiceVideoEventEmitter eventEmitter;
    private final RNImaDaiSource imaDaiSource;
    /**
     * NaN never equals an end date, so the first window can always be asked for.
     */
    private double requestedForEndDate = Double.NaN;

    public AdParameterPlugin(RNDiceVideoEventEmitter eventEmitter, RNImaDaiSource imaDaiSource) {
        this.eventEmitter = eventEmitter;
        this.imaDaiSource = imaDaiSource;
    }

    @Override
    public void currentPlaybackTimeChanged(long currentTimeMs, long positionMs, long bufferedMs, long durationMs) {
        double endDate = imaDaiSource.getEndDate();
        // Skips negative times, windows without limits, windows already asked for, and times over
        // a minute before the end. Example: with end 100000, it asks from 40000 on.
        if (currentTimeMs < 0 || endDate == imaDaiSource.getStartDate() || endDate == requestedForEndDate
                || currentTimeMs < endDate - RENEW_BEFORE_MS) {
            return;
        }
        // Set before asking, so later updates never ask again for this window even if JS doesn't
        // answer. A new end date re-arms the request.
        requestedForEndDate = endDate;
        eventEmitter.requireAdParameters(currentTimeMs, false);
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
