package com.telrorix.video.dorisui;

/**
 * Event kinds that JS receives by constant name.
 */
public final class JsEventType {
    /**
     * Holds only nested enums and is never instantiated.
     */
    private JsEventType() {
    }

    /** What asked for the next source. */
    public enum RequestSource {
        /**
         * JS matches these by name, so renaming a constant changes what JS receives.
         */
        playlistClick, playlistPrevious, playlistNext, playlistAutoplayNext, retryButton, tvxray
    }

    /** What made the player seek. */
    public enum Seek {
        liveBadge, liveForwardButton, forwardButton, rewindButton, rewindTap, forwardTap, seekbarDrag
    }

    public enum Playlist {
        playlistShown, playlistHide
    }
}
