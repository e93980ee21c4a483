package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's interface that a player feeds into a session (the SDK is not served by any registry). */
public interface PlaybackEventHandler {
    enum PlayerEvent { SEEK, ADVERT_SKIP, ADVERT_REWIND, PAUSE, RESUME }

    void onPlaybackStart(long playhead);

    void onPlayerEvent(PlayerEvent event, long playhead);

    void onPlayheadUpdate(long playhead);
}
