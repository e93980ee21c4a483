package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's default playback policy (the SDK is not served by any registry). Nothing in the project
 * asks a policy for a decision, so it only holds the playback mode it was made for. */
public class DefaultPlaybackPolicyHandler {
    private final Session.PlaybackMode mMode;

    public DefaultPlaybackPolicyHandler(Session.PlaybackMode mode) {
        mMode = mode;
    }
}
