/*
 * Maps IMA DAI stream callbacks to Doris ad events and passes them to the ad handler, stamping
 * each with the configured ad type and the current stream ID. The stream manager is used only for
 * that ID, so events before setStreamManager or after release carry a null ID. Cue point updates
 * take a separate path: they replace the handler's extra ad group markers and produce no event.
 */
package com.alletec.doris.ext.imadai;

import androidx.annotation.Nullable;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.internal.DorisAdHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.StreamManager;

/**
 * Turns IMA's ad events and errors into {@link DorisAdEvent}s for the player's ad handler; cue
 * points become the seekbar's ad markers.
 */
public class ExoDorisImaDaiListener {

    private final DorisAdHandler adHandler;
    /**
     * Written into every event and every marker set this listener creates.
     */
    private final DorisAdEvent.AdType adType;
    /**
     * Sole source of the stream ID; release clears it.
     */
    @Nullable
    private StreamManager streamManager;

    public ExoDorisImaDaiListener(DorisAdHandler adHandler) {
        // Events default to the IMA DAI ad type.
        this(adHandler, DorisAdEvent.AdType.IMA_DAI);
    }

    /**
     * @param adType the type the events carry, for IMA ads other than DAI
     */
    public ExoDorisImaDaiListener(DorisAdHandler adHandler, DorisAdEvent.AdType adType) {
        this.adHandler = adHandler;
        this.adType = adType;
    }

    public void setStreamManager(@Nullable StreamManager streamManager) {
        this.streamManager = streamManager;
    }

    public void release() {
        streamManager = null;
    }

    /**
     * Asks the app for ad tag parameters that are valid at the position.
     */
    public void onRequireAdTagParameters(long positionMs) {
        DorisAdEvent event = newEvent(DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS);
        event.details.positionMs = positionMs;
        adHandler.handleAdEvent(event);
    }

    public void onAdError(AdErrorEvent adErrorEvent) {
        DorisAdEvent event = newEvent(DorisAdEvent.Event.ERROR);
        // Only the IMA error object is carried, and no ad fields are filled in.
        event.details.error = adErrorEvent.getError();
        adHandler.handleAdEvent(event);
    }

    /**
     * @param adInfo the cue points, given with CUEPOINTS_CHANGED
     */
    public void onAdEvent(AdEvent adEvent, @Nullable AdInfo adInfo) {
        // A non-null adInfo marks a cue point update, so the IMA event itself is not forwarded.
        if (adInfo != null) {
            // The two arrays pair by index, giving a start and a played flag per break.
            adHandler.setExtraAdGroupMarkers(getStreamId(), adType, adInfo.cuePointStartsMs, adInfo.cuePointPlayed);
            return;
        }
        DorisAdEvent.Event type = toDorisEvent(adEvent.getType());
        // IMA event types without a Doris counterpart are dropped.
        if (type == null) return;
        DorisAdEvent event = newEvent(type);
        Ad ad = adEvent.getAd();
        if (ad != null) {
            event.details.adId = ad.getAdId();
            event.details.creativeId = ad.getCreativeId();
            event.details.contentType = ad.getContentType();
            // IMA gives the duration in seconds as a double, so 15.5 becomes 15500 ms; any
            // fraction of a millisecond is truncated.
            event.details.durationMs = (long) (ad.getDuration() * 1000);
            event.details.width = ad.getVastMediaWidth();
            event.details.height = ad.getVastMediaHeight();
            // Only the first universal ad ID is kept; a null or empty array leaves the field
            // unset.
            if (ad.getUniversalAdIds() != null && ad.getUniversalAdIds().length > 0) {
                event.details.adUniversalId = ad.getUniversalAdIds()[0].getAdIdValue();
            }
            if (ad.getAdPodInfo() != null) {
                // The pod info gives the ad's position and the size of the pod, for example 2 of
                // 3.
                event.details.adIndex = ad.getAdPodInfo().getAdPosition();
                event.details.totalAds = ad.getAdPodInfo().getTotalAds();
            }
        }
        adHandler.handleAdEvent(event);
    }

    private DorisAdEvent newEvent(DorisAdEvent.Event type) {
        DorisAdEvent event = DorisAdEvent.of(type);
        event.details.adType = adType;
        event.details.streamId = getStreamId();
        return event;
    }

    @Nullable
    private String getStreamId() {
        // Read when each event is built, so it follows whatever stream manager is current.
        return streamManager == null ? null : streamManager.getStreamId();
    }

    @Nullable
    private static DorisAdEvent.Event toDorisEvent(AdEvent.AdEventType type) {
        // Each listed type maps one to one; every other type returns null.
        switch (type) {
            case AD_BREAK_STARTED: return DorisAdEvent.Event.AD_BREAK_STARTED;
            case AD_BREAK_ENDED: return DorisAdEvent.Event.AD_BREAK_ENDED;
            case LOADED: return DorisAdEvent.Event.AD_LOADED;
            case STARTED: return DorisAdEvent.Event.AD_STARTED;
            case FIRST_QUARTILE: return DorisAdEvent.Event.AD_FIRST_QUARTILE;
            case MIDPOINT: return DorisAdEvent.Event.AD_MIDPOINT;
            case THIRD_QUARTILE: return DorisAdEvent.Event.AD_THIRD_QUARTILE;
            case COMPLETED: return DorisAdEvent.Event.AD_ENDED;
            case PAUSED: return DorisAdEvent.Event.AD_PAUSED;
            case RESUMED: return DorisAdEvent.Event.AD_RESUMED;
            case SKIPPED: return DorisAdEvent.Event.AD_SKIPPED;
            case CLICKED: return DorisAdEvent.Event.AD_CLICKED;
            case TAPPED: return DorisAdEvent.Event.AD_TAPPED;
            default: return null;
        }
    }
}
