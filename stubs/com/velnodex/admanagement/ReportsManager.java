package com.velnodex.admanagement;

import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the SSAI SDK's reports manager (the SDK is not served by any registry): raises a session's observer
 * callbacks and fires its tracking beacons over HTTP, keeping the beacons that fail as tracking errors. */
public class ReportsManager extends AnalyticBroker {

    static class ReportingParams {
        final long mPlayhead;

        ReportingParams(long playhead) {
            mPlayhead = playhead;
        }
    }

    private final Session mSession;
    private final List<AnalyticEventObserver> mObservers = new CopyOnWriteArrayList<>();
    private final Set<String> mSuppressed = ConcurrentHashMap.newKeySet();

    ReportsManager(Session session) {
        mSession = session;
    }

    void addObserver(AnalyticEventObserver observer) {
        mObservers.add(observer);
    }

    void removeObservers() {
        mObservers.clear();
    }

    boolean isObserversEmpty() {
        return mObservers.isEmpty();
    }

    /* Events whose beacons the ad server fires itself ("all" for every one), comma separated. */
    void setSuppressed(String events) {
        mSuppressed.clear();
        for (String event : events.split(",")) {
            if (!event.trim().isEmpty()) {
                mSuppressed.add(event.trim());
            }
        }
    }

    boolean reportsSuppressed() {
        return mSuppressed.contains("all");
    }

    boolean shouldSuppress(String event) {
        return reportsSuppressed() || mSuppressed.contains(event);
    }

    void raiseAdBreakCallback(String type, AdBreak adBreak, Session session) {
        for (AnalyticEventObserver observer : mObservers) {
            if ("start".equals(type)) {
                observer.onAdvertBreakStart(adBreak, session);
            } else {
                observer.onAdvertBreakEnd(session);
            }
        }
    }

    void raiseAdvertCallback(String type, Advert advert, Session session) {
        for (AnalyticEventObserver observer : mObservers) {
            if ("start".equals(type)) {
                observer.onAdvertStart(advert, session);
            } else {
                observer.onAdvertEnd(session);
            }
        }
    }

    void raiseSessionErrorCallback(AnalyticEventObserver.SessionError error, Session session) {
        for (AnalyticEventObserver observer : mObservers) {
            observer.onSessionError(error, session);
        }
    }

    void raiseAnalyticUpdateCallback(Session session) {
        for (AnalyticEventObserver observer : mObservers) {
            observer.onAnalyticUpdate(session);
        }
    }

    @Override
    void fireTrackingReport(TrackingReport report) {
        fireBeacon(report, new ReportingParams(mSession.getPlayhead()));
    }

    /* Tells the observers of the event, then requests each of its URLs off the caller's thread. */
    void fireBeacon(TrackingReport report, ReportingParams params) {
        if (report == null) {
            return;
        }
        for (AnalyticEventObserver observer : mObservers) {
            observer.onTrackingEvent(report.getEvent(), mSession);
        }
        long ms = params.mPlayhead;
        String playhead = String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
        Session.SessionProperties properties = mSession.getSessionProperties();
        for (String template : report.getUrls()) {
            String url = template.replace("[CONTENTPLAYHEAD]", playhead);
            HttpRequest request = new HttpRequest(url, properties.getCustomHttpHeaders(), properties.getUserAgent(), properties.getRequestTimeout());
            Session.EXECUTOR.submit(() -> HttpConnection.get(request, rsp -> {
                HttpResponse response = rsp.getPayload();
                if (!response.isSuccess()) {
                    mSession.mTrackingErrors.add(new TrackingErrors.Error(url, mSession.getResponseErrorStatus(response), report.getEvent()));
                }
            }));
        }
    }
}
