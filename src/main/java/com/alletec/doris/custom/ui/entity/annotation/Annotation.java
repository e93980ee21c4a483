package com.alletec.doris.custom.ui.entity.annotation;

/**
 * A marked moment of the content, drawn on the time bar and previewed when scrubbing snaps to it.
 */
public class Annotation {

    /**
     * In milliseconds of content, as the constructor's parameter name says.
     */
    private final long position;
    private final String title;
    private final String thumbnailUrl;

    /**
     * Values are kept as given. Nothing checks the position against the content's duration.
     */
    public Annotation(long positionMs, String title, String thumbnailUrl) {
        this.position = positionMs;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
