package com.velnodex.admanagement;

import com.velnodex.admanagement.util.YoLog;

import java.util.concurrent.ExecutionException;

/** Stand-in for the SSAI SDK's session factory for proxied starts (the SDK is not served by any registry). */
public final class SessionFactory {
    private SessionFactory() {}

    /**
     * Creates a session of the mode and returns its playback URL as soon as the session request is answered, so the
     * player can load it at once; the callback has run by then. A session that fails leaves the URL as given.
     */
    public static String create(String url, Session.PlaybackMode mode, Session.SessionProperties sessionProperties,
                                EventListener<Session> createdCallback) {
        SessionVOD session = mode == Session.PlaybackMode.LIVE ? new SessionLive(sessionProperties)
                : mode == Session.PlaybackMode.DVRLIVE ? new SessionDVRLive(sessionProperties) : new SessionVOD(sessionProperties);
        try {
            Session.EXECUTOR.submit(() -> session.initialiseSession(url, createdCallback)).get();
        } catch (InterruptedException | ExecutionException e) {
            YoLog.e(Constant.getLogTag(), "Session initialisation failed: " + e);
        }
        return session.getPlaybackUrl() == null ? url : session.getPlaybackUrl();
    }
}
