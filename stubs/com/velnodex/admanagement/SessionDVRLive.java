package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's seekable live session (the SDK is not served by any registry): it is created, and
 * tracks its breaks against the playhead, the way {@link SessionVOD} does. */
public class SessionDVRLive extends SessionVOD {

    public static void create(String url, SessionProperties sessionProperties, EventListener<Session> createdCallback) {
        EXECUTOR.submit(() -> new SessionDVRLive(sessionProperties).initialiseSession(url, createdCallback));
    }

    protected SessionDVRLive(SessionProperties sessionProperties) {
        super(sessionProperties);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.DVRLIVE));
    }

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.DVRLIVE;
    }
}
