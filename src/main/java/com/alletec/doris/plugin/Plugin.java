package com.alletec.doris.plugin;

import com.alletec.doris.entity.VideoType;

/**
 * Follows a playback: the player calls it on load, play, pause, end, release and every second
 * with the position.
 */
public interface Plugin {

    void released();

    void videoLoaded(VideoType videoType);

    /**
     * Optional like paused(), so plugins that track only load, end and position need not implement
     * them.
     */
    default void playing() {
    }

    default void paused() {
    }

    void videoEnded();

    /**
     * @param currentTimeMs wall-clock time of the position for live streams, -1 otherwise
     */
    void currentPlaybackTimeChanged(long currentTimeMs, long positionMs, long bufferedMs, long durationMs);
}
