/*
 * One related video of a Playlist, as built by the host: its id and type go into view events when
 * it is picked, and the UI shows its thumbnail, title and duration.
 */
package com.alletec.doris.custom.ui.entity.playlist;

/**
 * One related video. Positions and duration are in seconds.
 */
public class PlaylistItem {

    private final String id;
    private final String type;
    private final String title;
    private final String thumbnail;
    private final int resumePosition;
    private final int duration;

    public PlaylistItem(String id, String type, String title, String thumbnail, int resumePosition, int duration) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.thumbnail = thumbnail;
        this.resumePosition = resumePosition;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the thumbnail the item was built with.
     */
    public String getImageUri() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Whole seconds, as the constructor received it.
     */
    public int getDuration() {
        return duration;
    }
}
