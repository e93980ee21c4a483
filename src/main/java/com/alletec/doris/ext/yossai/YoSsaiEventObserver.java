package com.alletec.doris.ext.yossai;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.alletec.doris.internal.DorisAdHandler;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.AnalyticEventObserver;
import com.velnodex.admanagement.LinearCreative;
import com.velnodex.admanagement.Session;
import com.velnodex.admanagement.VASTProperty;

import java.util.List;

/**
 * Maps ad SDK analytic callbacks to DorisAdEvents and drives the ad overlay. Callbacks may arrive
 * off the main thread, so state changes that touch views are posted or run directly when already
 * on the main looper.
 */
public class YoSsaiEventObserver implements AnalyticEventObserver {

    private static final String TAG = YoSsaiEventObserver.class.getSimpleName();

    private final DorisAdHandler adHandler;
    private final YoSsaiAdOverlayView adOverlayView;
    private final YoTimeManager yoTimeManager;

    private boolean isSeekToEnd;
    private AdBreak curAdBreak;
    private Advert curAd;
    private long curAdStartTimeMs;
    /**
     * There is a bug in SDK that when exoplayer seek to the end of post roll, SDK will not invoke the
     * advert complete event or advert end and advert break end event.
     * The workaround is to call {@link #onTrackingEvent(String, Session)} with event name "complete"
     * and call {@link #onAdvertEnd(Session)} and {@link #onAdvertBreakEnd(Session)}.
     * The initial value is false, it means that the current stream may work around the bug.
     */
    private boolean postRollWorkaroundApplied;

    @Nullable
    private PostRollWorkaround postRollWorkaround;

    public YoSsaiEventObserver(DorisAdHandler adHandler,
                               YoSsaiAdOverlayView adOverlayView,
                               YoTimeManager yoTimeManager) {
        this.adHandler = adHandler;
        this.adOverlayView = adOverlayView;
        this.yoTimeManager = yoTimeManager;
    }

    /**
     * This method is used to initialize the observers initial values and states.
     *
     * @param session is the {@link Session} associated with the current media content.
     */
    protected void setupObserver(Session session) {
        // Reset runs through the overlay's queue, so it is ordered after any overlay updates
        // already posted.
        adOverlayView.post(() -> {
            adOverlayView.setOverlayEnabled(false);
            adOverlayView.hide();
            yoTimeManager.setupWithSession(C.TIME_UNSET, session);
            isSeekToEnd = false;
            postRollWorkaroundApplied = false;
            postRollWorkaround = null;
        });
    }

    /**
     * Method to dispatch a {@link DorisAdEvent}
     *
     * @param event     is a {@link DorisAdEvent.Event} linked to the corresponding
     *                  {@link DorisAdEvent} that is going to be dispatched.
     * @param eventType is a {@link String} linked to SSAI based analytic events,
     *                  stored in the event details.
     */
    protected DorisAdEvent dispatchAdEvent(DorisAdEvent.Event event,
                                           @Nullable String eventType) {
        DorisAdEvent dorisAdEvent = toDorisAdEvent(event, eventType);
        dispatchAdEvent(dorisAdEvent);
        return dorisAdEvent;
    }

    /**
     * This method listens to the player's playhead update changes on real time.
     */
    protected void onPlayheadUpdate() {

        if (curAd != null && curAdBreak != null) {

            final long curPosMs = yoTimeManager.getCurrentPositionMs();

            // No advert start time known yet, count from the current position.
            if (curAdStartTimeMs == C.TIME_UNSET) {
                curAdStartTimeMs = curPosMs;
            }

            final int adIndex = curAd.getSequence();
            final long adCount = curAdBreak.getAdverts().size();
            // Example: a 15000 ms ad that started at 100000, with the playhead at 104000, has
            // 11000 ms remaining.
            final long adRemainingTimeMs = curAd.getDuration() - (curPosMs - curAdStartTimeMs);

            adOverlayView.updateAdsProgress(adIndex, adCount, adRemainingTimeMs);
        } else if (adOverlayView.isOverlayEnabled() && !yoTimeManager.isDynamicUpdate()) {
            // There is a bug in SDK that when exoplayer seek to the end of post roll, SDK will not
            // invoke the advert complete event or advert end and advert break end event. I use the
            // {@link PostRollWorkaround} to handle this case. When the overlay is still enabled
            // but the playhead is in content, end the break here.
            final long curPosMs = yoTimeManager.getCurrentPositionMs();
            final YoTimeManager.YoTimeFragment curFragment = yoTimeManager.getCurrentFragment(curPosMs);
            if (curFragment != null && !curFragment.isAd) {
                Log.i(TAG, "Apply the workaround for SDK miss the break end event.");
                // A null session skips the post-roll check in onAdvertBreakEndInternal, so the
                // break always ends here.
                onAdvertBreakEndInternal(null);
            }
        }

    }

    /**
     * This method inactive current break event and let the {@link YoTimeManager} and observer
     * synchronous with it.
     *
     * @param session the current session.
     */
    public void inactiveCurrentBreak(Session session) {

        AdBreak curAdBreak;
        if (session == null) curAdBreak = null;
        else curAdBreak = session.getCurrentAdBreak();

        if (curAdBreak != null && curAdBreak.isActive()) {
            curAdBreak.setInactive();
            Log.i(TAG, "Set break to inactive, " + yoTimeManager.getTimelineString());
            yoTimeManager.updateWithSession(session);
        }

    }

    /**
     * This setter method sets the flag that identifies if this observer must validate timeline events
     * that could cause problems with the onAdvertBreakStart & onAdvertBreakEnd events.
     *
     * @param isSeekToEnd is the flag that identifies whether the player's playhead seek to the end or not.
     */
    public void setIsSeekToEnd(boolean isSeekToEnd) {

        // On the first seek to the end, before any workaround has run, the flag is cleared briefly
        // so onPlaybackEnded can finish an open post-roll. After that the new value is stored, and
        // break and advert callbacks are then ignored while it is true.
        if (!postRollWorkaroundApplied && isSeekToEnd) {
            this.isSeekToEnd = false;
            onPlaybackEnded();
        }

        this.isSeekToEnd = isSeekToEnd;
    }

    /**
     * Handles the end of playback.
     */
    public void onPlaybackEnded() {
        if (!isSeekToEnd && !yoTimeManager.isDynamicUpdate()) {
            if (postRollWorkaround != null) {
                postRollWorkaround.apply();
            }
        }
    }

    @Override
    public void onAdvertBreakStart(AdBreak adBreak, Session session) {

        // While seeking to the end, SDK break and advert callbacks are dropped so a skipped-over
        // break does not start or end.
        if (isSeekToEnd) return;

        Log.i(TAG, "AdvertBreak start, " + yoTimeManager.getTimelineString() + ", " + print(session));
        if (adBreak != null) {
            // Must run before curAdBreak is assigned. handleAdEvent fires AD_BREAK_STARTED only
            // while curAdBreak is still null.
            handleAdEvent(true, false, session);
        }
        curAdBreak = adBreak;

        adOverlayView.post(() -> {
            adOverlayView.setOverlayEnabled(true);
            adOverlayView.show();
        });
    }

    @Override
    public void onAdvertBreakEnd(Session session) {
        if (isSeekToEnd) return;
        onAdvertBreakEndInternal(session);
    }

    @Override
    public void onAdvertStart(Advert advert, Session session) {

        if (isSeekToEnd) return;

        curAd = advert;
        if (ExoDorisYoSsaiUtil.isInMainLooper()) {
            onAdvertStartInternal(advert, session);
        } else {
            adOverlayView.post(() -> onAdvertStartInternal(advert, session));
        }
    }

    @Override
    public void onAdvertEnd(Session session) {

        if (isSeekToEnd) return;

        // The id is captured before curAd is cleared, so the posted handler can still log it.
        final String advertId = curAd == null ? "" : curAd.getIdentifier();
        curAd = null;
        curAdStartTimeMs = C.TIME_UNSET;
        if (ExoDorisYoSsaiUtil.isInMainLooper()) {
            onAdvertEndInternal(advertId, session);
        } else {
            adOverlayView.post(() -> onAdvertEndInternal(advertId, session));
        }
    }

    @Override
    public void onAnalyticUpdate(Session session) {
        Log.i(TAG, "onAnalyticUpdate, " + yoTimeManager.getTimelineString() + ", "+ print(session));
        adOverlayView.post(() -> yoTimeManager.setupWithSession(SystemClock.elapsedRealtime(), session));
    }

    @Override
    public void onSessionError(SessionError sessionError, Session session) {
        if (sessionError == SessionError.TIMEOUT) {
            Log.i(TAG, "Fetch error for timeout");
        }
        final DorisAdEvent dorisAdEvent = toDorisAdEvent(DorisAdEvent.Event.ERROR, null);
        dorisAdEvent.details.error = new Exception("Fetch error for " + sessionError);
        dispatchAdEvent(dorisAdEvent);
    }

    @Override
    public void onTrackingEvent(String type, Session session) {

        DorisAdEvent.Event adEvent = null;
        switch (type) {
            case "start":
                adEvent = DorisAdEvent.Event.AD_STARTED;
                break;
            case "firstQuartile":
                adEvent = DorisAdEvent.Event.AD_FIRST_QUARTILE;
                break;
            case "midpoint":
                adEvent = DorisAdEvent.Event.AD_MIDPOINT;
                break;
            case "thirdQuartile":
                adEvent = DorisAdEvent.Event.AD_THIRD_QUARTILE;
                break;
            case "complete":
                // If the post-roll workaround has already finished this advert, AD_ENDED is not
                // dispatched again.
                if (!applyPostRollWorkaround()) {
                    adEvent = DorisAdEvent.Event.AD_ENDED;
                }
                break;
            case "loaded":
                adEvent = DorisAdEvent.Event.AD_LOADED;
                break;
        }

        if (adEvent != null) {
            // Dispatches any pending break start or advert change before the tracking event
            // itself.
            handleAdEvent(true, true, session);
            dispatchAdEvent(adEvent, type);
        }

        final String advertInfo = adEvent == null ? "*, " : ", ";
        Log.d(TAG, "Advert tracking:" +
                type + advertInfo +
                (curAd == null ? "-" : curAd.getIdentifier()) +
                ", " +
                yoTimeManager.getTimelineString());
    }

    @Override
    public void onEarlyReturn(AdBreak adBreak, Session session) {
        Log.i(TAG, "Adbreak early return, " + yoTimeManager.getTimelineString() + ", " + print(session));
    }

    // ------------------------------------------------------------------------------------------
    // Private methods

    private void onAdvertStartInternal(Advert advert, Session session) {

        curAdStartTimeMs = yoTimeManager.getCurrentPositionMs();
        Log.i(TAG, String.format("Advert start, %s, %.3f, %s, %s",
                advert.getIdentifier(), ExoDorisYoSsaiUtil.msToS(curAdStartTimeMs),
                yoTimeManager.getTimelineString(), print(session)));

        yoTimeManager.updateWithSession(session);

        // No skip for dynamic streams.
        final long skipOff = yoTimeManager.isDynamicUpdate() ? -1 : advert.getSkipOffset();
        adOverlayView.setSkipOffset(advert.getDuration(), skipOff);

        if (!advert.isFiller()) {
            // There are two kinds of creatives: interactive and linear.
            if (advert.getInteractiveCreative() != null) {
                Log.d(TAG, "Advert is an Interactive media");
            } else {
                LinearCreative creative = advert.getLinearCreative();
                String clickThroughUrl = creative.getClickThroughUrl();
                // Show the learn more text only with a click-through URL and not on TV.
                if (TextUtils.isEmpty(clickThroughUrl) || Util.isTv(adOverlayView.getContext())) {
                    adOverlayView.showLearnMoreText(false);
                } else {
                    adOverlayView.showLearnMoreText(true);
                }
            }
        }

        // Rebuilt on every advert start, so it only exists while the current break is a post-roll
        // on a non-dynamic stream.
        setupPostRollWorkaround(session);
    }

    private void onAdvertEndInternal(String advertId, @Nullable Session session) {

        // There is a bug in SDK that when exoplayer seek to the end of post roll, SDK will not
        // invoke the advert complete event or advert end and advert break end event. I use the
        // {@link PostRollWorkaround} to handle this case.
        if (applyPostRollWorkaround()) return;

        Log.i(TAG, String.format("Advert end, %s, %.3f, %s, %s",
                advertId, ExoDorisYoSsaiUtil.msToS(yoTimeManager.getCurrentPositionMs()),
                yoTimeManager.getTimelineString(), print(session)));
        adOverlayView.showLearnMoreText(false);

        yoTimeManager.updateWithSession(session);
    }

    private void onAdvertBreakEndInternal(Session session) {

        // There is a bug in SDK that when exoplayer seek to the end of post roll, SDK will not
        // invoke the advert complete event or advert end and advert break end event. I use the
        // {@link PostRollWorkaround} to handle this case.
        if (session != null && applyPostRollWorkaround()) return;

        Log.i(TAG, "AdvertBreak end, " + yoTimeManager.getTimelineString() + ", " + print(session));
        handleAdEvent(false, false, session);
        curAd = null;
        curAdBreak = null;

        adOverlayView.post(() -> {
            adOverlayView.setOverlayEnabled(false);
            adOverlayView.hide();
        });

        yoTimeManager.onAdvertBreakEnd();
    }

    private void handleAdEvent(boolean adBreakStart,
                               boolean eventFromSession,
                               @Nullable Session session) {
        Advert newAdvert = eventFromSession && session != null ? session.getCurrentAdvert() : null;
        String newAdId = newAdvert != null ? newAdvert.getIdentifier() : null;
        // A break event is due only on a state change. A start is due while no break is current,
        // and an end is due while one is.
        boolean notifyAdBreakEvent = (curAdBreak == null) == adBreakStart;
        String curAdId = curAd == null ? null : curAd.getIdentifier();
        // An advert event fires only when the current advert's id differs from the session's. A
        // null new id means AD_ENDED.
        boolean notifyAdEvent = !Util.areEqual(curAdId, newAdId);

        if (notifyAdBreakEvent) {
            if (adBreakStart) {
                if (curAdBreak == null && session != null) {
                    curAdBreak = session.getCurrentAdBreak();
                }
                dispatchAdEvent(DorisAdEvent.Event.AD_BREAK_STARTED, null);
            }
        }
        // The order is break start, then the advert change, then break end, so an advert ends
        // before its break.
        if (notifyAdEvent) {
            dispatchAdEvent(newAdId == null ? DorisAdEvent.Event.AD_ENDED : DorisAdEvent.Event.AD_STARTED, null);
        }
        if (notifyAdBreakEvent) {
            if (!adBreakStart) {
                dispatchAdEvent(DorisAdEvent.Event.AD_BREAK_ENDED, null);
            }
        }
    }

    private void dispatchAdEvent(final DorisAdEvent dorisAdEvent) {
        dorisAdEvent.details.adType = DorisAdEvent.AdType.YO_SSAI;
        if (ExoDorisYoSsaiUtil.isInMainLooper()) {
            adHandler.handleAdEvent(dorisAdEvent);
        } else {
            adOverlayView.post(() -> adHandler.handleAdEvent(dorisAdEvent));
        }
    }

    private DorisAdEvent toDorisAdEvent(DorisAdEvent.Event event, String eventType) {

        DorisAdEvent.Details details = new DorisAdEvent.Details();
        details.streamId = yoTimeManager.getSessionId();
        details.eventType = eventType;

        if (curAd != null) {
            details.adId = curAd.getIdentifier();
            // When using a Linear Advert from your Stream the following properties are available
            if (curAd.getLinearCreative() != null) {
                details.creativeId = curAd.getLinearCreative().getCreativeIdentifier();
                List<VASTProperty> universalAdIdList = curAd.getLinearCreative().getUniversalAdIds();

                if (universalAdIdList != null && !universalAdIdList.isEmpty()) {
                    // The list may contain several entries; the first one is used.
                    details.adUniversalId = universalAdIdList.get(0).getValue();
                }
            }
        }

        DorisAdEvent dorisAdEvent = DorisAdEvent.of(event);
        dorisAdEvent.details = details;
        return dorisAdEvent;
    }

    private String print(Session session) {
        if (session == null) {
            return "Session []";
        }
        return "Session [sessionId=" + yoTimeManager.getShortId() + ", " +
                ExoDorisYoSsaiUtil.toString(session.getAdBreaks(AdBreak.BreakType.LINEAR)) + "]";
    }

    private void setupPostRollWorkaround(Session session) {
        postRollWorkaround = null;
        // Only for non-dynamic post-roll breaks, matched by position name without regard to case.
        if (!yoTimeManager.isDynamicUpdate() &&
                curAdBreak != null &&
                "postroll".equalsIgnoreCase(curAdBreak.getPosition())) {
            postRollWorkaround = new PostRollWorkaround(session);
        }
    }

    private boolean applyPostRollWorkaround() {
        return postRollWorkaround != null && postRollWorkaround.inactiveAndCheck();
    }

    private class PostRollWorkaround {

        private Session session;
        private boolean handled;

        private PostRollWorkaround(Session session) {
            // Keeps the session to finish the post-roll when the SDK misses its end events.
            this.session = session;
        }

        /**
         * Marks the workaround as used and drops its session, so a later apply() does nothing.
         * Returns true only if apply() already finished the break.
         */
        protected boolean inactiveAndCheck() {
            postRollWorkaroundApplied = true;
            session = null;
            return handled;
        }

        protected void apply() {

            postRollWorkaroundApplied = true;
            final Session session = this.session;
            // A null session means inactiveAndCheck or an earlier apply already ran, so this runs
            // at most once.
            if (session == null) return;

            Log.i(TAG, "Apply the workaround for SDK miss the end event on post-roll ad.");

            // Replays the missing complete, advert end and break end events in that order. handled
            // is set only afterwards, so these nested calls still take the normal path.
            if (curAd != null) {
                onTrackingEvent("complete", session);
                onAdvertEnd(session);
            }

            if (curAdBreak != null) {
                inactiveCurrentBreak(session);
                onAdvertBreakEnd(session);
            }

            handled = true;
            this.session = null;

        }

    }
}
