package com.alletec.doris.custom.ui.view.components;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the subtitles inside the video frame, but no larger than the target view, so that
 * subtitles stay on screen when the frame is zoomed beyond it.
 */
public class SubtitleConstraintLayout extends ConstraintLayout {

    private View targetView;

    public SubtitleConstraintLayout(Context context) {
        super(context);
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the target is laid out its size is zero, so the specs pass through unchanged.
        if (targetView != null && targetView.getWidth() > 0 && targetView.getHeight() > 0) {
            widthMeasureSpec = limit(widthMeasureSpec, targetView.getWidth());
            heightMeasureSpec = limit(heightMeasureSpec, targetView.getHeight());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int limit(int measureSpec, int max) {
        // Only a larger size is capped, and exactly: a 2000 spec against a 1080 target becomes
        // EXACTLY 1080, while a smaller spec keeps its mode.
        return MeasureSpec.getSize(measureSpec) > max ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY) : measureSpec;
    }
}
