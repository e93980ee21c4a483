/*
 * Tracks whether an ad is playing and builds the list of ad marker positions sent to the player
 * output. handleAdEvent updates the playing flag and the remembered stream id, then forwards each
 * event to MuxStats when one is set and always to the output. onTimelineChanged rebuilds the
 * marker arrays from the last window's ad groups and appends the extra markers stored by
 * setExtraAdGroupMarkers, which calls it with a null timeline when extra markers are set or
 * cleared. A changed marker set goes out as an AD_MARKERS_CHANGED event routed back through
 * handleAdEvent.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.analytics.MuxStats;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisAdEvent.AdMarkers;
import com.alletec.doris.entity.DorisAdEvent.AdType;

import java.util.Arrays;

/**
 * Listen to ad events, handle MuxStats and ad markers.
 */
public final class DorisAdHandler {
    private static final String TAG = "DorisAdHandler";
    /**
     * Scratch objects filled by getWindow and getPeriod on each timeline change, so no new ones
     * are allocated per call.
     */
    private final Timeline.Period period = new Timeline.Period();
    private final Timeline.Window window = new Timeline.Window();
    private boolean isPlayingAd;

    // ad markers
    private long[] adGroupTimesMs;
    /**
     * Kept and grown between calls, so both arrays can be longer than the marker count; only the
     * count sent with AD_MARKERS_CHANGED says how many leading entries are valid.
     */
    private boolean[] playedAdGroups;

    // extra ad markers
    private AdType extraMarkersAdType;
    private long[] extraAdGroupTimesMs;
    private boolean[] extraPlayedAdGroups;

    private MuxStats muxStats;
    /**
     * Null is replaced with the shared dummy output, so handleAdEvent calls this without a null
     * check.
     */
    private DorisPlayerOutput output;
    private String streamId;

    public DorisAdHandler() {
        setDorisPlayerOutput(null);
        adGroupTimesMs = new long[0];
        playedAdGroups = new boolean[0];
        extraAdGroupTimesMs = new long[0];
        extraPlayedAdGroups = new boolean[0];
    }

    public void setDorisPlayerOutput(DorisPlayerOutput output) {
        this.output = output != null ? output : ExoDoris.DUMMY_PLAYER_OUTPUT;
    }

    public void setMuxStats(MuxStats muxStats) {
        this.muxStats = muxStats;
    }

    public void removeMuxStats() {
        this.muxStats = null;
    }

    /**
     * Updates the ad playing state and forwards the ad event to MuxStats and the player output.
     */
    public void handleAdEvent(DorisAdEvent adEvent) {
        switch (adEvent.event) {
            case AD_STARTED:
                isPlayingAd = true;
                break;
            case AD_ENDED:
            case AD_SKIPPED:
                // An ended or skipped ad keeps the flag set while more ads remain in the break:
                // adIndex 1 with totalAds 3 stays true, adIndex 3 with totalAds 3 clears it, and
                // an unknown total of -1 also clears it.
                isPlayingAd = adEvent.details.totalAds != -1 && adEvent.details.adIndex != adEvent.details.totalAds;
                break;
            case AD_BREAK_ENDED:
                isPlayingAd = false;
                break;
            case ERROR:
                isPlayingAd = false;
                Log.e(TAG, "onAdError", adEvent.details.error);
                break;
            default:
                break;
        }

        if (adEvent.details.streamId != null) {
            streamId = adEvent.details.streamId;
        }

        if (muxStats != null) {
            muxStats.handleAdEvent(adEvent);
        }

        output.onAdEvent(adEvent);
    }

    public void onTimelineChanged(Timeline timeline) {
        // Without a timeline the markers are always reported, e.g. after extra markers changed.
        boolean adMarkerChanged = true;
        int adMarkerIndex = 0;
        if (timeline != null && !timeline.isEmpty()) {
            // Only the last window is scanned; returning below for an unknown duration leaves the
            // stored markers untouched and sends no event.
            Timeline.Window currentWindow =
                    timeline.getWindow(timeline.getLastWindowIndex(false), window);
            if (currentWindow.durationUs == C.TIME_UNSET) {
                // can't find ad position in unknown duration window
                return;
            }
            adMarkerChanged = false;
            for (int periodIndex = currentWindow.firstPeriodIndex;
                 periodIndex <= currentWindow.lastPeriodIndex;
                 periodIndex++) {
                timeline.getPeriod(periodIndex, period);
                int removedAdGroupCount = period.getRemovedAdGroupCount();
                for (int i = removedAdGroupCount; i < period.getAdGroupCount(); i++) {
                    long adGroupTimeUs = period.getAdGroupTimeUs(i);
                    if (adGroupTimeUs == Long.MIN_VALUE) {
                        // post-roll ad group, placed at the end of the period
                        if (period.durationUs == C.TIME_UNSET) {
                            continue;
                        }
                        adGroupTimeUs = period.durationUs;
                    }
                    // Moves the period-relative time into window time; a post-roll in a 60 s
                    // period at window position 0 lands at 60,000,000 us, which usToMs turns into
                    // 60,000 ms. Negative results, from groups before the window start, are
                    // dropped.
                    long adGroupTimeInWindowUs = adGroupTimeUs + period.getPositionInWindowUs();
                    if (adGroupTimeInWindowUs >= 0) {
                        if (adMarkerIndex == adGroupTimesMs.length) {
                            // A fresh slot holds no earlier marker, so this marker is new.
                            adMarkerChanged = true;
                            int oldLength = adGroupTimesMs.length;
                            // Doubling gives lengths 1, 2, 4, 8 as markers arrive, and both arrays
                            // grow together so they stay the same length.
                            int newLength = oldLength == 0 ? 1 : oldLength * 2;
                            adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength);
                            playedAdGroups = Arrays.copyOf(playedAdGroups, newLength);
                        }
                        long positionMs = Util.usToMs(adGroupTimeInWindowUs);
                        boolean adGroupPlayed = period.hasPlayedAdGroup(i);
                        // Compares with the entry left from the previous call, so the same time
                        // and played flag at the same index leave adMarkerChanged false.
                        adMarkerChanged |=
                                !(adMarkerIndex < adGroupTimesMs.length
                                        && adGroupTimesMs[adMarkerIndex] == positionMs
                                        && playedAdGroups[adMarkerIndex] == adGroupPlayed);
                        adGroupTimesMs[adMarkerIndex] = positionMs;
                        playedAdGroups[adMarkerIndex] = adGroupPlayed;
                        // When watched markers are hidden, a played group is written but the index
                        // does not advance, so the next marker overwrites it and played groups
                        // fall outside the count.
                        if (!adGroupPlayed || !ExoConfig.getInstance().isHideMarkerForWatchedAd()) {
                            adMarkerIndex++;
                        }
                    }
                }
            }
        }

        // Valid entries are the timeline markers followed by every extra marker; with a null
        // timeline adMarkerIndex is 0, so the extras are written from index 0.
        int combinedExtraCount = extraAdGroupTimesMs.length + adMarkerIndex;
        if (combinedExtraCount > 0 || adMarkerChanged) {
            if (combinedExtraCount > adGroupTimesMs.length) {
                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, combinedExtraCount);
                playedAdGroups = Arrays.copyOf(playedAdGroups, combinedExtraCount);
            }
            System.arraycopy(extraAdGroupTimesMs, 0, adGroupTimesMs, adMarkerIndex,
                    extraAdGroupTimesMs.length);
            System.arraycopy(extraPlayedAdGroups, 0, playedAdGroups, adMarkerIndex,
                    extraPlayedAdGroups.length);
        }

        if (adMarkerChanged) {
            DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.AD_MARKERS_CHANGED);
            event.details.adType = extraMarkersAdType != null ? extraMarkersAdType : AdType.IMA_CSAI;
            event.details.streamId = streamId;
            // The arrays go out untrimmed together with the valid count.
            event.details.adMarkers = new AdMarkers(adGroupTimesMs, playedAdGroups, combinedExtraCount);
            // Routing through handleAdEvent sends the marker event to MuxStats and the output like
            // any ad event; its switch falls to the default case, so isPlayingAd is unchanged.
            handleAdEvent(event);
        }
    }

    /**
     * Returns {@code true} while ads are playing; {@code false} otherwise.
     *
     * <p>The state of this variable is maintained by checking if the start or end of ads have been
     * reached.
     */
    public boolean isPlayingAd() {
        return isPlayingAd;
    }

    /**
     * Methods handles other ad provider(non-Google IMA) ad group markers,
     * and will push <code>AD_MARKERS_CHANGED</code> event to listener if marker changed.
     */
    public void setExtraAdGroupMarkers(String streamId, AdType adType, long[] adGroupTimesMs, boolean[] playedAdGroups) {
        this.streamId = streamId;
        this.extraMarkersAdType = adType;
        int oldAdMarkersCount = extraAdGroupTimesMs.length;
        if (adGroupTimesMs == null) {
            this.extraAdGroupTimesMs = new long[0];
            this.extraPlayedAdGroups = new boolean[0];
        } else {
            // Both arrays must be non-null and equal in length, else this throws after streamId
            // and the ad type have already been stored.
            Assertions.checkArgument(adGroupTimesMs.length == Assertions.checkNotNull(playedAdGroups).length);
            if (ExoConfig.getInstance().isHideMarkerForWatchedAd()) {
                int unplayedCount = 0;
                for (boolean played : playedAdGroups) {
                    if (!played) {
                        unplayedCount++;
                    }
                }
                // Played markers are filtered out only when some exist; times {10000, 20000,
                // 30000} with played {true, false, false} become {20000, 30000} with {false,
                // false}.
                if (unplayedCount != playedAdGroups.length) {
                    long[] unplayedAdGroupTimesMs = new long[unplayedCount];
                    boolean[] matchedPlayedAdGroups = new boolean[unplayedCount];
                    int matchedIdx = 0;
                    for (int i = 0; i < playedAdGroups.length; i++) {
                        if (!playedAdGroups[i]) {
                            unplayedAdGroupTimesMs[matchedIdx] = adGroupTimesMs[i];
                            matchedPlayedAdGroups[matchedIdx] = false;
                            matchedIdx++;
                        }
                    }
                    adGroupTimesMs = unplayedAdGroupTimesMs;
                    playedAdGroups = matchedPlayedAdGroups;
                }
            }
            // When nothing is filtered, the caller's arrays are stored as references, so later
            // writes by the caller show up here.
            this.extraAdGroupTimesMs = adGroupTimesMs;
            this.extraPlayedAdGroups = playedAdGroups;
        }
        // The rebuild is skipped only when there were no extra markers before and there are none
        // now.
        if (this.extraAdGroupTimesMs.length > 0 || oldAdMarkersCount > 0) {
            onTimelineChanged(null);
        }
    }
}
