/*
 * Defines the contract between the time bar and its owner: Input carries playback position,
 * live-edge state, ad markers, preview frames and annotations into the bar, and Output reports
 * scrubbing, annotation snapping and go-to-live requests back out. Every method has an empty
 * default body, so implementers override only the calls they care about.
 */
package com.alletec.doris.custom.ui.view.components.bottombar.base;

import android.graphics.Bitmap;

import com.alletec.doris.custom.ui.entity.annotation.Annotation;

public interface ITimeBarComponent {
    interface Input {
        // Time related
        default void updatePosition(long current, long bufferedPosition, long duration) { }
        /**
         * Takes a single position, unlike updatePosition, which also carries buffered position and
         * duration.
         */
        default void updateRelativePosition(long current) { }
        default void setIsOnLiveEdge(boolean isOnLiveEdge) { }

        // Ad Markers related
        default void updateAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) { }

        // Preview related
        default void showPreview(Bitmap bitmap, long current) { }

        // Annotation related
        default void showAnnotation(Annotation annotation) { }
        default void hidePositionAboveSeekThumb() {}
    }

    /**
     * Scrubbing arrives as start, zero or more moves, then stop, each move and the stop carrying
     * the position.
     */
    interface Output {
        default void onScrubStart() {}
        default void onScrubMove(long position) {}
        default void onScrubStop(long position) {}
        default void onSnappedToAnnotation(Annotation annotation) {}
        default void onGoToLive() {}
    }
}
