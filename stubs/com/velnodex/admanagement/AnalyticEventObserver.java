package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's observer of a session's ad callbacks (the SDK is not served by any registry). */
public interface AnalyticEventObserver {
    enum SessionError { TIMEOUT, UNRESOLVED_BREAK, PARSING_ERROR, TRACKING_ERROR }

    void onAdvertBreakStart(AdBreak adBreak, Session session);

    void onAdvertBreakEnd(Session session);

    void onAdvertStart(Advert advert, Session session);

    void onAdvertEnd(Session session);

    void onAnalyticUpdate(Session session);

    void onSessionError(SessionError error, Session session);

    void onTrackingEvent(String event, Session session);

    void onEarlyReturn(AdBreak adBreak, Session session);
}
