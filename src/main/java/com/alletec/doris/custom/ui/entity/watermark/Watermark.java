package com.alletec.doris.custom.ui.entity.watermark;

import android.os.Bundle;

/**
 * An image drawn over the video in one corner; its size is a ratio of the screen along one
 * dimension.
 */
public class Watermark {

    public enum Dimension { WIDTH, HEIGHT }

    public enum Position { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private final String url;
    private final Dimension dimension;
    private final Position position;
    private final float sizeRatio;

    public Watermark(String url, Dimension dimension, Position position, float sizeRatio) {
        this.url = url;
        this.dimension = dimension;
        this.position = position;
        this.sizeRatio = sizeRatio;
    }

    /**
     * The watermark in a source's metadata: {"watermark": {"url", "dimension": "WIDTH" or "HEIGHT",
     * "position": "TOP_LEFT"..., "sizeRatio"}}; null without one. An unknown dimension or position
     * is left null, so the watermark is not valid.
     */
    public static Watermark fromMap(Bundle metadata) {
        // A null bundle is treated like metadata without a watermark.
        Bundle watermark = metadata == null ? null : metadata.getBundle("watermark");
        if (watermark == null) {
            return null;
        }
        // Missing strings default to empty, so the checks below need no null test.
        String dimension = watermark.getString("dimension", "");
        String position = watermark.getString("position", "");
        // Only exact upper-case names pass the checks, so valueOf never throws here. A missing
        // sizeRatio reads as 0, which isValid rejects.
        return new Watermark(watermark.getString("url"),
                dimension.equals("WIDTH") || dimension.equals("HEIGHT") ? Dimension.valueOf(dimension) : null,
                position.matches("(TOP|BOTTOM)_(LEFT|RIGHT)") ? Position.valueOf(position) : null,
                (float) watermark.getDouble("sizeRatio"));
    }

    /**
     * Accepts null. A watermark built by fromMap can still fail here: a missing or empty url, an
     * unknown dimension or position, or a ratio not above 0.
     */
    public static boolean isValid(Watermark watermark) {
        return watermark != null && watermark.url != null && !watermark.url.isEmpty()
                && watermark.dimension != null && watermark.position != null && watermark.sizeRatio > 0;
    }

    public String getUrl() {
        return url;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Position getPosition() {
        return position;
    }

    public float getSizeRatio() {
        return sizeRatio;
    }
}
