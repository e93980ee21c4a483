/*
 * Connects a DorisTimeBarView to the component's output. An adapter forwards the view's scrub,
 * snap and go-to-live events to output, while update, preview, marker and live-edge calls pass
 * down to the view. The adapter is created once and handed to the view both in the constructor and
 * again on each attach.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.graphics.Bitmap;

import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.view.components.bottombar.base.TimeBarComponent;

public class DorisTimeBarComponent extends TimeBarComponent<DorisTimeBarView> {

    private final DorisTimeBarView.Output viewOutput;

    public DorisTimeBarComponent(DorisTimeBarView view) {
        super(view);
        viewOutput = new DorisTimeBarView.Output() {
            @Override
            public void onScrubStart() {
                output.onScrubStart();
            }

            @Override
            public void onScrubMove(long position) {
                output.onScrubMove(position);
            }

            @Override
            public void onScrubStop(long position) {
                output.onScrubStop(position);
            }

            @Override
            public void onSnappedToAnnotation(Annotation annotation) {
                output.onSnappedToAnnotation(annotation);
            }

            @Override
            public void onGoToLive() {
                output.onGoToLive();
            }
        };
        this.view.setOutput(viewOutput);
    }

    @Override
    public void onAttached() {
        // The view drops its output on detach, so it is given again on each attach.
        view.setOutput(viewOutput);
    }

    @Override
    public void updatePosition(long position, long bufferedPosition, long duration) {
        // Posted to the view's message queue, so the update runs on the UI thread after current
        // work instead of at once; the other calls here reach the view directly.
        view.post(() -> view.update(position, bufferedPosition, duration));
    }

    @Override
    public void updateAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) {
        view.updateAdMarkers(adGroupTimesMs, playedAdGroups);
    }

    @Override
    public void updateRelativePosition(long deltaTimeMs) {
        view.updateRelativePosition(deltaTimeMs);
    }

    @Override
    public void showPreview(Bitmap bitmap, long position) {
        view.showPreview(bitmap, position);
    }

    @Override
    public void showAnnotation(Annotation annotation) {
        view.showAnnotation(annotation);
    }

    @Override
    public void hidePositionAboveSeekThumb() {
        view.hidePositionAboveSeekThumb();
    }

    @Override
    public void setIsOnLiveEdge(boolean isOnLiveEdge) {
        view.setIsOnLiveEdge(isOnLiveEdge);
    }

    @Override
    public void show() {
        // The view first sets the bar, duration and live label for the video type, then the base
        // show makes the whole view visible and fully opaque.
        view.show();
        super.show();
    }
}
