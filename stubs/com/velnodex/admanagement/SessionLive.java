package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's live session (the SDK is not served by any registry): it is created, and tracks its
 * breaks against the playhead, the way {@link SessionVOD} does. */
public class SessionLive extends SessionVOD {

    public static void create(String url, SessionProperties sessionProperties, EventListener<Session> createdCallback) {
        EXECUTOR.submit(() -> new SessionLive(sessionProperties).initialiseSession(url, createdCallback));
    }

    protected SessionLive(SessionProperties sessionProperties) {
        super(sessionProperties);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.LIVE));
    }

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.LIVE;
    }
}
