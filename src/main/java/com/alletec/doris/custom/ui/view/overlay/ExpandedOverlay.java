/*
 * Expanded mode that shows a side panel and a bottom panel together while shrinking the video
 * surface into the top-left area they leave. show records the content frame's X, then animates the
 * frame's horizontal offset and, in one shared animation, the bottom panel's width, the side
 * panel's X, the bottom panel's Y and the surface scale. hide plays the same steps in reverse and
 * returns the frame to the X recorded by show, so show has to run before hide. hideImmediately
 * resets visibility, the frame translation and the scale without animating.
 */
package com.alletec.doris.custom.ui.view.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

import java.util.Arrays;
import java.util.List;

public class ExpandedOverlay extends BaseOverlay {

    private final View contentFrame;
    private final View surfaceView;

    private final SideOverlay sideOverlay;
    private final BottomOverlay bottomOverlay;

    private final IOverlayContentView sideOverlayContentView;
    private final IOverlayContentView bottomOverlayContentView;

    /**
     * Set by show and read by hide; before any show it is 0.
     */
    private float originalContentFrameOffset;

    public ExpandedOverlay(@NonNull View contentFrame, @NonNull View surfaceView,
                           IOverlayContentView sideOverlayContentView,
                           IOverlayContentView bottomOverlayContentView) {
        super(contentFrame.getContext());

        this.contentFrame = contentFrame;
        this.surfaceView = surfaceView;
        // A top-left pivot makes scaling shrink the surface toward the top-left corner, leaving
        // room at the right and bottom for the panels.
        this.surfaceView.setPivotX(0f);
        this.surfaceView.setPivotY(0f);

        this.sideOverlayContentView = sideOverlayContentView;
        this.bottomOverlayContentView = bottomOverlayContentView;

        bottomOverlay = new BottomOverlay(bottomOverlayContentView);
        // This side panel takes 0.35 of the width; the math below reads its ratio.
        sideOverlay = new SideOverlay(sideOverlayContentView, 0.35f);

        addView(bottomOverlay);
        addView(sideOverlay);

        initLayoutParams();
    }

    @UiThread
    public void initLayoutParams() {
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    @UiThread
    public void show(Runnable callback) {
        // Recorded so hide can animate the frame back to where it started.
        originalContentFrameOffset = contentFrame.getX();

        float targetOffset = 0;
        // The offset is only computed when the frame is at X 0 and the surface height differs from
        // the screen height; otherwise the frame animates to 0 with a top-left pivot.
        if (originalContentFrameOffset == 0f && surfaceView.getHeight() != screenHeight) {
            surfaceView.setPivotX(0f);
            // Centres the pivot on the part of the surface that exceeds the screen, e.g. a 1350 px
            // tall surface on a 1080 px screen gives a pivot Y of 135.
            surfaceView.setPivotY((surfaceView.getHeight() - screenHeight) / 2f);

            float sideOverlayVisualWidth = screenWidth * (1 - sideOverlay.ratioWidth);
            // Worked example with 2400x1080 and ratio 0.35: the visual width is 1560,
            // 1560/1080*9/16*2400 = 1950, and (1950-1560)*-1/2 = -195, so the frame moves 195 px
            // left; on a 16:9 screen such as 1920x1080 the result is 0.
            targetOffset = (screenWidth * (1 - sideOverlay.ratioWidth) / screenHeight * 9 / 16 * screenWidth
                    - sideOverlayVisualWidth) * -1 / 2f;
        } else {
            surfaceView.setPivotX(0f);
            surfaceView.setPivotY(0f);
        }

        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(originalContentFrameOffset, targetOffset);
        offsetAnimator.setDuration(200);
        offsetAnimator.addUpdateListener(animation -> contentFrame.setX((float) animation.getAnimatedValue()));

        offsetAnimator.start();

        float fromValue = screenWidth;
        // The end value puts the side panel flush with the right edge, e.g. 0.65*1920 = 1248.
        float toValue = (1 - sideOverlay.ratioWidth) * screenWidth;
        ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // The bottom panel starts below a 16:9 area of the current width: at 1248 px this is
            // 702.
            float bottomOverlayIntrinsicHeight = 9 * value / 16;

            bottomOverlay.getLayoutParams().width = (int) value;
            bottomOverlay.requestLayout();
            // Position and scale are posted to the bottom panel's queue, so they are applied after
            // the width change requested just above.
            bottomOverlay.post(() -> {
                sideOverlay.setX((int) value);
                bottomOverlay.setY(bottomOverlayIntrinsicHeight);

                // The surface scales to the 16:9 height over the screen height, e.g. 702/1080 =
                // 0.65 at the end of show on a 1920x1080 screen.
                float scale = bottomOverlayIntrinsicHeight / (screenHeight);
                // Capped at 1 because at full width on a screen wider than 16:9 the ratio exceeds
                // 1, e.g. 2400 gives 1350/1080 = 1.25.
                if (scale > 1) {
                    scale = 1;
                }

                surfaceView.setScaleX(scale);
                surfaceView.setScaleY(scale);
            });
        });
        // Both panels become visible and the callback runs when the animation starts, not when it
        // finishes.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                sideOverlay.setVisibility(View.VISIBLE);
                bottomOverlay.setVisibility(View.VISIBLE);
                callback.run();
            }
        });
        animator.start();

        sideOverlayContentView.onShow();
        bottomOverlayContentView.onShow();
    }

    @Override
    @UiThread
    public void hide(Runnable callback) {
        // Uses the offset recorded by show, so the pivot matches the one show chose if the surface
        // height has not changed since.
        if (originalContentFrameOffset == 0f && surfaceView.getHeight() != screenHeight) {
            surfaceView.setPivotX(0f);
            surfaceView.setPivotY((surfaceView.getHeight() - screenHeight) / 2f);
        } else {
            surfaceView.setPivotX(0f);
            surfaceView.setPivotY(0f);
        }

        // Starts from the frame's current X, so a hide during an unfinished show still ends at the
        // recorded offset.
        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(contentFrame.getX(), originalContentFrameOffset);
        offsetAnimator.setDuration(200);
        offsetAnimator.addUpdateListener(animation -> contentFrame.setX((float) animation.getAnimatedValue()));

        offsetAnimator.start();

        float fromValue = (1 - sideOverlay.ratioWidth) * screenWidth;
        float toValue = screenWidth;
        ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            float bottomOverlayIntrinsicHeight = 9 * value / 16;

            bottomOverlay.getLayoutParams().width = (int) value;
            bottomOverlay.requestLayout();
            bottomOverlay.post(() -> {
                sideOverlay.setX((int) value);
                bottomOverlay.setY(bottomOverlayIntrinsicHeight);

                float scale = bottomOverlayIntrinsicHeight / (screenHeight);
                if (scale > 1) {
                    scale = 1;
                }

                surfaceView.setScaleX(scale);
                surfaceView.setScaleY(scale);
            });
        });
        // Unlike show, the panels are removed and the callback runs only once the animation has
        // finished.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                sideOverlay.setVisibility(View.GONE);
                bottomOverlay.setVisibility(View.GONE);
                callback.run();
            }
        });
        animator.start();

        sideOverlayContentView.onHide();
        bottomOverlayContentView.onHide();
    }

    @Override
    @UiThread
    public void hideImmediately(Runnable callback) {
        sideOverlay.setVisibility(View.GONE);
        bottomOverlay.setVisibility(View.GONE);
        // Resets translation and scale directly; the recorded offset is left untouched.
        contentFrame.setTranslationX(0f);
        surfaceView.setScaleX(1f);
        surfaceView.setScaleY(1f);
        callback.run();
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        // Only the side panel carries a close button, so the listener is forwarded there alone.
        sideOverlay.setOnCloseListener(listener);
    }

    @Override
    public List<IOverlayContentView> getContentViews() {
        // Side content first, then bottom; the list has a fixed size.
        return Arrays.asList(sideOverlayContentView, bottomOverlayContentView);
    }

    @Override
    public Type getType() {
        return Type.EXPANDED;
    }
}
