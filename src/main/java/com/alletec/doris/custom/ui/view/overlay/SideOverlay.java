/*
 * Right-edge panel holding one content view plus a close button. The constructor adds the content,
 * then the button, then sets a width of ratioWidth of the screen aligned to the parent's end. show
 * and hide animate X between the screen width and the panel's resting position over 300 ms and
 * notify the content view. The close button forwards clicks to the listener held by the base
 * overlay.
 */
package com.alletec.doris.custom.ui.view.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

import java.util.Collections;
import java.util.List;

/**
 * A panel sliding in from the right edge, taking ratioWidth of the screen width, with a close
 * button in its top-start corner.
 */
public class SideOverlay extends BaseOverlay {

    /**
     * This overlay's fraction of the screen width.
     */
    public final float ratioWidth;
    /**
     * The only content view; it is notified on show and hide and returned by getContentViews.
     */
    private final IOverlayContentView overlayContentView;

    public SideOverlay(IOverlayContentView overlayContentView, float ratioWidth) {
        super(overlayContentView.getAsView().getContext());
        this.overlayContentView = overlayContentView;

        this.ratioWidth = ratioWidth;

        // The content is added before the close button, so the button comes later in child order.
        addView(overlayContentView.getAsView());
        addCloseButton();
        initLayoutParams();
    }

    @UiThread
    public void initLayoutParams() {
        // Width is truncated to whole pixels, e.g. 1920*0.35 = 672.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (screenWidth * ratioWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
        // The end alignment only applies when the parent is a RelativeLayout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        setLayoutParams(layoutParams);
    }

    @Override
    @UiThread
    public void show(Runnable callback) {
        // X slides from off-screen at the right edge to screenWidth * (1 - ratioWidth), which is
        // flush with the right edge.
        float fromValue = screenWidth;
        float toValue = screenWidth * (1 - ratioWidth);

        ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        // Moves the panel with setX on every frame rather than changing its layout.
        animator.addUpdateListener(animation -> setX((float) animation.getAnimatedValue()));
        // Visibility and the callback happen at the start, so the panel shows while it slides in.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(View.VISIBLE);
                callback.run();
            }
        });
        animator.start();

        overlayContentView.onShow();
    }

    @Override
    @UiThread
    public void hide(Runnable callback) {
        // Assumes the panel sits at its resting position; if it is elsewhere it jumps there on the
        // first frame.
        float fromValue = screenWidth * (1 - ratioWidth);
        float toValue = screenWidth;

        ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(animation -> setX((float) animation.getAnimatedValue()));
        // The panel is marked GONE and the callback runs only after it has slid fully off-screen.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(View.GONE);
                callback.run();
            }
        });
        animator.start();

        // Content is told to hide right after the animation starts, before the panel is fully
        // off-screen.
        overlayContentView.onHide();
    }

    @Override
    public List<IOverlayContentView> getContentViews() {
        return Collections.singletonList(overlayContentView);
    }

    @Override
    public Type getType() {
        return Type.SIDE;
    }

    private void addCloseButton() {
        ImageButton imageButton = new ImageButton(getContext());

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable item background so the button gets the standard touch
        // feedback instead of a plain background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        imageButton.setImageResource(R.drawable.ic_close);
        imageButton.setBackgroundResource(outValue.resourceId);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        // Padding is in raw pixels, 24 on every side, which enlarges the touch area around the
        // icon.
        imageButton.setPadding(24, 24, 24, 24);

        addView(imageButton, layoutParams);

        // With no listener set a click does nothing; the listener is looked up on each click, so
        // one set later still takes effect.
        imageButton.setOnClickListener(v -> {
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        });
    }
}
