package com.velnodex.admanagement;

import com.velnodex.admanagement.util.YoLog;

import java.util.Iterator;
import java.util.Locale;

public abstract class SessionSeekable extends Session
{
    private static final int ADVERT_START_THRESHOLD = 500; // ms

    private int mDuration;
    protected boolean mDidSeek = false;

    protected SessionSeekable(SessionProperties sessionProperties)
    {
        super(sessionProperties);
    }

    void setDuration(int duration)
    {
        mDuration = duration;
    }

    public int getDuration()
    {
        return mDuration;
    }

    @Override
    synchronized public void onPlaybackStart(long playhead)
    {
        super.onPlaybackStart();

        // Immediately process the initial playhead position
        handleHeartbeat(playhead);
    }

    /**
     * Runs before the heartbeat records the new playhead, so getLastPlayed still holds the
     * position from before the seek.
     */
    private synchronized void handlePostSeek(long playhead)
    {
        // Use the last processed playhead value as the base
        long lastPlayhead = getLastPlayed();
        YoLog.d(16, Constant.getLogTag(), "handlePostSeek: " + lastPlayhead + " -> " + playhead);

        long interval = playhead - lastPlayhead;
        // A playhead that moved forward by at most the threshold since the last heartbeat counts
        // as normal playback, not a seek; a backward move of any size is still handled as a seek.
        if (interval >= 0 && interval <= ADVERT_START_THRESHOLD) {
            YoLog.d(16, Constant.getLogTag(), "handlePostSeek: ignoring interval " + interval + "ms");
            return;
        }
        if (getCurrentAdBreak() == null) {
            handlePostSeekForContent(playhead);
        }
        else {
            handlePostSeekForAdbreak(lastPlayhead, playhead);
        }
    }

    /**
     * Seeking from content into a break: an advert joined more than the threshold after its start
     * is marked inactive, e.g. landing 800ms into an advert starting at 60000 gives 800 > 500, so
     * it is not reported.
     */
    private void handlePostSeekForContent(long playhead)
    {
        AdBreak adBreak = getAdBreakForPlayhead(playhead);

        if (adBreak != null) {
            YoLog.d(16, Constant.getLogTag(), "handlePostSeek: CONTENT -> BREAK");
            // Determine the advert at the new playhead
            Advert advert = adBreak.getAdvert(playhead);
            // If the playhead is more than ADVERT_START_THRESHOLD msec beyond the start of
            // the advert, mark it inactive so it is not reported
            if (advert != null && playhead - advert.getStart() > ADVERT_START_THRESHOLD)
                advert.setInactive();
        }
        else {
            YoLog.d(16, Constant.getLogTag(), "handlePostSeek: within content");
        }
    }

    /**
     * Seeking while a break is current: the advert at the old playhead is made inactive so its end
     * is not reported as completed, whether the seek leaves the break or moves to another one.
     */
    private void handlePostSeekForAdbreak(long lastPlayhead, long playhead)
    {
        AdBreak adBreak = getAdBreakForPlayhead(playhead);

        // Are we still in a break?
        if (adBreak == null)
        {
            // Not in ad break anymore
            YoLog.d(16, Constant.getLogTag(), "handlePostSeek: BREAK -> CONTENT");
            // Mark previously active advert inactive
            Advert advert = getCurrentAdBreak().getAdvert(lastPlayhead);
            if (advert != null) {
                advert.setInactive();
            }
        }
        else if (adBreak != getCurrentAdBreak())
        {
            // New break so mark current as inactive
            YoLog.d(16, Constant.getLogTag(), "handlePostSeek: BREAK -> BREAK");
            Advert advert = getCurrentAdBreak().getAdvert(lastPlayhead);
            if (advert != null) {
                advert.setInactive();
            }
            // Determine the advert at the new playhead
            advert = adBreak.getAdvert(playhead);
            // If the playhead is more than ADVERT_START_THRESHOLD msec beyond the start of
            // the advert, mark it inactive so it is not reported
            if (advert != null && playhead - advert.getStart() > ADVERT_START_THRESHOLD)
                advert.setInactive();
        }
        else {
            handlePostSeekForAdvertToAdvert(playhead);
        }
    }

    /**
     * Seeking within the same break always makes the current advert inactive, even when the seek
     * stays inside it.
     */
    private void handlePostSeekForAdvertToAdvert(long playhead)
    {
        // Same ad break so find the advert at the new playhead
        Advert advert = getCurrentAdBreak().getAdvert((int) playhead);
        if (advert != null) {
            // Mark active advert inactive so we don't report on it
            if (getCurrentAdvert() != null)
                getCurrentAdvert().setInactive();
            if (advert != getCurrentAdvert())
            {
                YoLog.d(16, Constant.getLogTag(), "handlePostSeek: ADVERT -> ADVERT");
                if (playhead - advert.getStart() > ADVERT_START_THRESHOLD)
                    advert.setInactive();
            }
            else {
                YoLog.d(16, Constant.getLogTag(), "handlePostSeek: within advert");
            }
        }
    }

    /**
     * Any pending seek is resolved first, so adverts skipped or joined late are made inactive
     * before the transition logic below raises start and end events.
     */
    synchronized protected void handleHeartbeat(long playhead)
    {
        YoLog.d(16, Constant.getLogTag(), "handleHeartbeat (playhead:" + playhead + ")");

        if (mDidSeek) {
            handlePostSeek(playhead);
            mDidSeek = false;
        }

        // Read before setPlayhead so the content path can tell whether a zero-length break lay
        // between the previous and the current position.
        long lastPlayhead = getLastPlayed();

        // Keep track of last playhead to allow correct handling of seeking
        setPlayhead(playhead);

        if (getCurrentAdBreak() == null) {
            handleHeartbeatForContent(lastPlayhead, playhead);
        }
        else {
            handleHeartbeatForAdbreak(playhead);
        }
    }

    /**
     * A zero-duration break crossed between heartbeats gets both its start and end beacons at once
     * and is then removed from the list, so it cannot match again.
     */
    private void handleHeartbeatForContent(long lastPlayhead, long playhead)
    {
        AdBreak adBreak;

        adBreak = missedOpportunityBreak(lastPlayhead, playhead);
        if (adBreak != null) {
            ReportsManager.ReportingParams rp = new ReportsManager.ReportingParams(getPlayhead());
            getReportsManager().fireBeacon(adBreak.getTrackingReport("breakStart", true), rp);
            getReportsManager().fireBeacon(adBreak.getTrackingReport("breakEnd", true), rp);
            mLinearAdBreaks.remove(adBreak);
        }

        adBreak = getAdBreakForPlayhead(playhead);
        if (adBreak != null) {
            YoLog.d(16, Constant.getLogTag(), "CONTENT -> BREAK (playhead:" + playhead +")");
            onAdvertBreakStart(adBreak);
            onAdvertStart(adBreak.getAdvert(playhead));
        }
    }

    /**
     * Leaving or switching breaks ends the advert before the break, so callbacks always arrive
     * nested as advert end inside break end.
     */
    private void handleHeartbeatForAdbreak(long playhead)
    {
        AdBreak adBreak = getAdBreakForPlayhead(playhead);

        // Are we still in a break?
        if (adBreak == null) {
            // Not in ad break anymore
            YoLog.d(16, Constant.getLogTag(), "BREAK -> CONTENT");
            onAdvertEnd();
            onAdvertBreakEnd();
        }
        else if (adBreak != getCurrentAdBreak()) {
            // New ad break
            YoLog.d(16, Constant.getLogTag(), "BREAK -> BREAK");
            onAdvertEnd();
            onAdvertBreakEnd();
            onAdvertBreakStart(adBreak);
            onAdvertStart(adBreak.getAdvert(playhead));
        }
        else {
            handleHeartbeatForAdvertToAdvert(playhead);
        }
    }

    /**
     * The playhead is cast to int here while other lookups pass a long, so positions beyond the
     * int range wrap.
     */
    private void handleHeartbeatForAdvertToAdvert(long playhead)
    {
        Advert advert = getCurrentAdBreak().getAdvert((int) playhead);
        if (advert != null) {
            if (advert != getCurrentAdvert()) {
                YoLog.d(16, Constant.getLogTag(), "ADVERT -> ADVERT");
                onAdvertEnd();
                onAdvertStart(advert);
            } else {
                // Emit all pertinent timeline events for the local playhead position.
                signalTimelineTrackingEvents(Math.max(playhead - getCurrentAdvert().getStart(), 0));
            }
        }
    }

    /**
     * Does nothing while a break is already current; callers must end the previous break first, as
     * the BREAK -> BREAK path does.
     */
    synchronized protected void onAdvertBreakStart(AdBreak adBreak)
    {
        if (getCurrentAdBreak() != null)
            return;

        mTrackingErrors.clear();

        setCurrentAdBreak(adBreak);

        YoLog.trace("adbreakStart");
        getReportsManager().raiseAdBreakCallback("start", getCurrentAdBreak(), this);

        // Tracking - adbreakStart, send beacon only if breakStart beaconing not suppressed
        if (adBreak != null && !getReportsManager().shouldSuppress("breakStart")) {
            TrackingReport tr = adBreak.getTrackingReport("breakStart", true);
            getReportsManager().fireBeacon(tr, new ReportsManager.ReportingParams(getPlayhead()));
        }
    }

    /**
     * Tracking errors collected since the break started are raised here, before the end callback
     * and before the current break is cleared.
     */
    synchronized protected void onAdvertBreakEnd()
    {
        AdBreak adBreak = getCurrentAdBreak();

        // Send beacon only if breakEnd beaconing not suppressed
        if (adBreak != null && !getReportsManager().shouldSuppress("breakEnd")) {
            TrackingReport tr = adBreak.getTrackingReport("breakEnd", true);
            getReportsManager().fireBeacon(tr, new ReportsManager.ReportingParams(getPlayhead()));
        }

        raiseTrackingErrors();

        YoLog.trace("adbreakEnd");
        getReportsManager().raiseAdBreakCallback("end", null, this);

        setCurrentAdBreak(null);
    }

    /**
     * Ignores a null advert and any start while another advert is current, so each advert start
     * needs a matching onAdvertEnd.
     */
    synchronized protected void onAdvertStart(Advert advert)
    {
        if ((advert == null) || (getCurrentAdvert() != null))
            return;

        setCurrentAdvert(advert);

        YoLog.d(8, Constant.getLogTag(),
                String.format(Locale.ROOT, "%s %s, duration:%d, trackingSchedule:%s",
                    advert.isActive() ? "active" : "inactive", advert.isFiller() ? "filler" : "advert",
                    advert.getDuration(), advert.getTrackingSchedule()));

        if (getReportsManager().reportsSuppressed())
            advert.removeTrackingSchedule();

        YoLog.trace("advertStart");

        getReportsManager().raiseAdvertCallback("start", advert, this);

        // Inactive adverts, for example those joined past the threshold, still raise the start
        // callback but fire no impression or timeline events.
        if (advert.isActive())
        {
            // Tracking - impression, unconditionally, regardless of start position
            fireImpressionReport();

            signalTimelineTrackingEvents(5);
        }
    }

    synchronized protected void onAdvertEnd()
    {
        Advert advert = getCurrentAdvert();

        // Passes start plus duration, an absolute playhead, while other calls pass an offset into
        // the advert.
        if ((advert != null) && advert.isActive()) {
            // Emit the remaining timeline events up to the end of the advert
            signalTimelineTrackingEvents((advert.getStart() + advert.getDuration()));
        }

        // When we skip an advert we don't want to complete it.
        if (advert != null)
            advert.setInactive();

        YoLog.trace("advertEnd");
        getReportsManager().raiseAdvertCallback("end", null, this);
        setCurrentAdvert(null);
    }

    /**
     * Stops at the first break whose call returns false, so later breaks are left unchanged.
     */
    protected void setAdBreaksInactivePriorTo(long playhead)
    {
        for (AdBreak adBreak : mLinearAdBreaks) {
            if (!adBreak.setAdvertsInactivePriorTo(playhead)) {
                break;
            }
        }
    }

    /**
     * Matches only zero-duration breaks whose start lies in the closed range from the last
     * playhead to the current one; the first match in list order wins.
     */
    AdBreak missedOpportunityBreak(long lastPlayhead, long playhead)
    {
        for (AdBreak adBreak : mLinearAdBreaks) {
            // if at the point the client app passes through the zero duration ad-break point,
            // it is deemed to have missed the opportunity to raise the ad-break event,
            // as such the SDK will automatically fire a start & end tracking event
            if ((adBreak.getDuration() == 0) && (lastPlayhead <= adBreak.getStart() && playhead >= adBreak.getStart())) {
                return adBreak;
            }
        }
        return null;
    }

}
