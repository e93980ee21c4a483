package com.alletec.doris.ext.yossai.internal;

import android.net.Uri;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.alletec.doris.ext.yossai.ExoDorisYoSsaiUtil;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.Session;

import java.util.List;

/**
 * Keeps the player's AdPlaybackState in step with the linear ad breaks reported by a VelnoDex
 * session, rebuilding it when the structure differs and patching only ad states otherwise.
 */
public class YoSessionHandler {

    private static final String TAG = "YoSsaiSessionHandler";

    /**
     * Timeline spacing, in milliseconds, between the periodic rebuild checks made by
     * setupWithSession.
     */
    private static final long CHECK_NEW_BREAKS_FREQUENCY_MS = 18000;
    /**
     * Tolerance of 0.6 seconds between an advert-derived break start and the stored ad group time
     * before updateWithSession rebuilds the state.
     */
    private static final long MAX_PLAYBACK_OFFSET_US = 600_000;

    /**
     * Identifier of current VelnoDex session.
     */
    private String curSessionId = "";

    /**
     * Timeline position after which the ad breaks are checked again.
     */
    private long nextCheckTimeMs;

    /**
     * YoTimeManager represents Yo time.
     */
    private final YoTimeManager yoTimeManager;

    protected YoSessionHandler(YoTimeManager timeManager) {
        yoTimeManager = timeManager;
    }

    /**
     * With nextCheckTimeMs back at 0, the next setupWithSession call with a known position above
     * zero rebuilds the state.
     */
    protected void reset() {
        yoTimeManager.setAdPlaybackState(null);
        curSessionId = "";
        nextCheckTimeMs = 0;
    }

    /**
     * @param curPositionMs current timeline time in milliseconds also in exo.
     * @param yoSession     VelnoDex SDK session.
     */
    protected void setupWithSession(long curPositionMs, Session yoSession) {
        if (yoSession == null) {
            return;
        }

        // A null session identifier is stored as an empty string, so getSessionId never returns
        // null.
        curSessionId = yoSession.getIdentifier() == null ? "" : yoSession.getIdentifier();

        List<AdBreak> yoAdBreaks = yoSession.getAdBreaks(AdBreak.BreakType.LINEAR);
        if (yoAdBreaks == null || yoAdBreaks.size() == 0) {
            // no ads to be backed up
            nextCheckTimeMs = 0L;
            return;
        }

        // An unset position means a fresh session, so the state is rebuilt without checking the
        // schedule.
        if (curPositionMs == C.TIME_UNSET) {
            // new session
        } else {
            AdPlaybackState curAdsState = yoTimeManager.getAdPlaybackState();
            int curBreakCount = curAdsState == null ? 0 : curAdsState.adGroupCount;

            // just check when reach nextCheckTimeMs, or when the break count changed
            boolean needUpdate = curPositionMs > nextCheckTimeMs || curBreakCount != yoAdBreaks.size();
            // The check time moves 18 s past the current position on every call that reaches this
            // line, whether or not it rebuilds. For example, a call at 30,000 ms sets it to 48,000
            // ms.
            nextCheckTimeMs = curPositionMs + CHECK_NEW_BREAKS_FREQUENCY_MS;
            if (!needUpdate) {
                // already backed up these breaks
                return;
            }
        }

        setupNewState(yoAdBreaks);
    }

    /**
     * @param yoSession VelnoDex SDK session.
     */
    protected void updateWithSession(Session yoSession) {
        if (yoSession == null) {
            return;
        }

        List<AdBreak> yoAdBreaks = yoSession.getAdBreaks(AdBreak.BreakType.LINEAR);
        if (yoAdBreaks == null || yoAdBreaks.size() == 0) {
            return;
        }

        AdPlaybackState curAdsState = yoTimeManager.getAdPlaybackState();
        int curSdkBreakCount = curAdsState == null ? 0 : curAdsState.adGroupCount;
        // A missing state counts as zero groups, so the first call with breaks always rebuilds,
        // and any later change in break count does too.
        if (curSdkBreakCount != yoAdBreaks.size()) {
            Log.d(TAG, String.format(
                    "need to reset ads state for abnormal break count, changed from %d to %d.",
                    curSdkBreakCount, yoAdBreaks.size()));
            setupNewState(yoAdBreaks);
            return;
        }

        boolean isAdjust = false;

        for (int i = 0; i < curSdkBreakCount; i++) {
            AdPlaybackState.AdGroup adGroup = curAdsState.getAdGroup(i);
            AdBreak yoAdBreak = yoAdBreaks.get(i);

            long sdkBreakStartUs = ExoDorisYoSsaiUtil.msToUs(yoAdBreak.getStart());
            long sdkAdsStartUs = getBreakStartUsBySdkAds(yoAdBreak);
            // A rebuild happens only when the adverts do not start exactly at the break start and
            // their start is also more than 0.6 s from the stored group time. For example, a group
            // at 60,000,000 us against an advert-derived start of 61,000,000 us differs by 1 s and
            // triggers a rebuild.
            if (sdkBreakStartUs != sdkAdsStartUs && Math.abs(sdkAdsStartUs - adGroup.timeUs) > MAX_PLAYBACK_OFFSET_US) {
                Log.d(TAG, String.format(
                        "need to reset ads state for abnormal break start, " +
                                "sdkBreak %.3f, sdkAds %.3f, adPlayback %.3f, break#%d-%d.",
                        ExoDorisYoSsaiUtil.usToS(sdkBreakStartUs),
                        ExoDorisYoSsaiUtil.usToS(sdkAdsStartUs),
                        ExoDorisYoSsaiUtil.usToS(adGroup.timeUs),
                        i + 1, curSdkBreakCount));
                setupNewState(yoAdBreaks);
                return;
            }

            // an unset ad count is treated as zero
            int adCount = Math.max(adGroup.count, 0);
            int yoAdCount = yoAdBreak.getAdverts().size();
            if (adCount != yoAdCount) {
                Log.d(TAG, String.format(
                        "need to reset ads state for abnormal ad count, changed from %d to %d, break#%d-%d.",
                        adCount, yoAdCount, i + 1, curSdkBreakCount));
                setupNewState(yoAdBreaks);
                return;
            }

            for (int j = 0; j < yoAdCount; j++) {
                String adId = adGroup.uris[j] == null ? "" : adGroup.uris[j].toString().substring(5);
                Advert yoAd = yoAdBreak.getAdverts().get(j);
                if (!adId.equals(yoAd.getIdentifier())) {
                    Log.d(TAG, String.format(
                            "need to reset ads state for abnormal ad id, changed from (%s) to (%s), ad#%d-break#%d-%d.",
                            adId, yoAd.getIdentifier(), j + 1, i + 1, curSdkBreakCount));
                    setupNewState(yoAdBreaks);
                    return;
                }
                // Active adverts map to AVAILABLE and inactive ones to PLAYED, matching how
                // setupNewState marks them.
                int adState = yoAd.isActive() ? AdPlaybackState.AD_STATE_AVAILABLE : AdPlaybackState.AD_STATE_PLAYED;
                if (adGroup.states[j] != adState) {
                    Log.d(TAG, String.format(
                            "update ad state to %s, %s, ad#%d-break#%d-%d.",
                            yoAd.isActive() ? "unplayed" : "played",
                            adId, j + 1, i + 1, curSdkBreakCount));
                    if (adState == AdPlaybackState.AD_STATE_AVAILABLE) {
                        // To bring an ad back to available, its URI is set again with the same id.
                        curAdsState = curAdsState.withAvailableAdUri(i, j, Uri.parse("id://" + adId));
                    } else {
                        curAdsState = curAdsState.withPlayedAd(i, j);
                    }
                    isAdjust = true;
                }
            }
        }

        // The state is written back only if at least one ad changed, through setAdPlaybackState
        // rather than the setNewAdPlaybackState used for rebuilds.
        if (isAdjust) {
            yoTimeManager.setAdPlaybackState(curAdsState);
        }
    }

    /**
     * Builds a new ads state from the SDK breaks and hands it to the time manager.
     *
     * @param yoAdBreaks ad breaks from VelnoDex SDK.
     */
    private void setupNewState(List<AdBreak> yoAdBreaks) {
        // The Yo time at timeline zero, in microseconds, is the offset added to break starts in
        // live playback.
        long startOffsetUs = ExoDorisYoSsaiUtil.msToUs(yoTimeManager.scaleTimelineToYoTimeMs(0));
        long[] adjustedStartUs = getAdjustedBreaksStartUs(startOffsetUs, yoAdBreaks);
        // Group times come from getAdjustedBreaksStartUs, one per break in list order, so group i
        // always matches break i.
        AdPlaybackState adsState = new AdPlaybackState(yoTimeManager.getShortId(), adjustedStartUs);

        for (int i = 0; i < yoAdBreaks.size(); i++) {
            AdBreak yoAdBreak = yoAdBreaks.get(i);
            int yoAdCount = yoAdBreak.getAdverts().size();
            // A break with no adverts keeps an unset ad count, which updateWithSession reads as
            // zero.
            if (yoAdCount == 0) {
                continue;
            }
            adsState = adsState.withAdCount(i, yoAdCount);
            long[] adDurationsUs = new long[yoAdCount];
            for (int j = 0; j < yoAdCount; j++) {
                Advert yoAd = yoAdBreak.getAdverts().get(j);
                // Each ad is first made available with its id URI, and is then marked played if
                // the advert is no longer active.
                adsState = adsState.withAvailableAdUri(i, j, Uri.parse("id://" + yoAd.getIdentifier()));
                if (!yoAd.isActive()) {
                    adsState = adsState.withPlayedAd(i, j);
                }
                adDurationsUs[j] = ExoDorisYoSsaiUtil.msToUs(yoAd.getDuration());
            }
            // Durations are converted from milliseconds to microseconds, one per advert in the
            // same order as the URIs.
            adsState = adsState.withAdDurationsUs(i, adDurationsUs);
        }

        yoTimeManager.setNewAdPlaybackState(adsState);
        Log.d(TAG, "create ads state, " + yoTimeManager.getTimelineString() + " - " + adsState);
    }

    /**
     * Uses the start derived from the adverts when it differs from the SDK break start; otherwise
     * the SDK break start, shifted by the window start offset in live playback.
     */
    private long[] getAdjustedBreaksStartUs(long startOffsetUs, List<AdBreak> yoAdBreaks) {
        int yoAdBreakCount = yoAdBreaks.size();
        long[] adjustedStartUs = new long[yoAdBreakCount];
        Session.PlaybackMode playbackMode = yoTimeManager.getPlaybackMode();
        for (int i = 0; i < yoAdBreakCount; i++) {
            AdBreak yoAdBreak = yoAdBreaks.get(i);

            long sdkBreakStartUs = ExoDorisYoSsaiUtil.msToUs(yoAdBreak.getStart());
            long sdkAdsStartUs = getBreakStartUsBySdkAds(yoAdBreak);
            // An advert-derived start is used as is, without the live window offset.
            if (sdkBreakStartUs != sdkAdsStartUs) {
                Log.d(TAG, String.format(
                        "find abnormal break start - sdkBreak %.3f, sdkAds %.3f, break#%d-%d.",
                        ExoDorisYoSsaiUtil.usToS(sdkBreakStartUs),
                        ExoDorisYoSsaiUtil.usToS(sdkAdsStartUs),
                        i + 1, yoAdBreakCount));
                adjustedStartUs[i] = sdkAdsStartUs;
            } else {
                // In live playback the break start is shifted by the window offset. For example,
                // an offset of 1,000,000 us and a break start of 5,000,000 us give 6,000,000 us.
                if (playbackMode == Session.PlaybackMode.LIVE) {
                    adjustedStartUs[i] = startOffsetUs + sdkBreakStartUs;
                } else {
                    adjustedStartUs[i] = sdkBreakStartUs;
                }
            }
        }
        return adjustedStartUs;
    }

    /**
     * Walks the adverts expecting each to start exactly where the previous one ended. At the first
     * gap it returns the break start plus that gap; with no gap, or no adverts, it returns the
     * break start. For example, with a break at 10,000 ms, a first ad of 15,000 ms and a second ad
     * starting at 26,000 ms, the gap is 1,000,000 us and the result is 11,000,000 us.
     */
    private long getBreakStartUsBySdkAds(AdBreak yoAdBreak) {
        int yoAdCount = yoAdBreak.getAdverts().size();
        long sdkBreakStartUs = ExoDorisYoSsaiUtil.msToUs(yoAdBreak.getStart());
        if (yoAdCount == 0) {
            return sdkBreakStartUs;
        }

        long adStartOffsetUs = sdkBreakStartUs;
        long deltaUs = 0;
        for (int j = 0; j < yoAdCount; j++) {
            Advert sdkAd = yoAdBreak.getAdverts().get(j);
            deltaUs = ExoDorisYoSsaiUtil.msToUs(sdkAd.getStart()) - adStartOffsetUs;
            if (deltaUs == 0) {
                adStartOffsetUs += ExoDorisYoSsaiUtil.msToUs(sdkAd.getDuration());
            } else {
                return sdkBreakStartUs + deltaUs;
            }
        }
        return sdkBreakStartUs;
    }

    /**
     * Logs each ad or content fragment from the Yo time at timeline zero up to the window end.
     * Each step jumps to the current fragment's end, so the loop stops only once a fragment ends
     * at or after the window end.
     */
    protected void debugFragments() {
        long startTimeMs = yoTimeManager.scaleTimelineToYoTimeMs(0);
        final long windowEndTimeMs = yoTimeManager.getWindowEndTimeMs();

        Log.d(TAG, String.format("debugFragments [%.3f, %.3f]",
                ExoDorisYoSsaiUtil.msToS(startTimeMs), ExoDorisYoSsaiUtil.msToS(windowEndTimeMs)));
        while (startTimeMs < windowEndTimeMs) {
            YoTimeManager.YoTimeFragment fragment = yoTimeManager.getCurrentFragment(startTimeMs);
            startTimeMs = fragment.endTimeMs;
            Log.d(TAG, String.format("Fragment %s [%.3f, %.3f]",
                    fragment.isAd ? "ad" : "content",
                    ExoDorisYoSsaiUtil.msToS(fragment.startTimeMs),
                    ExoDorisYoSsaiUtil.msToS(fragment.endTimeMs)));
        }
    }

    /**
     * Returns an empty string before any session is set up and after reset.
     */
    protected String getSessionId() {
        return curSessionId;
    }
}
