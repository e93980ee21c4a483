/*
 * Wraps a BaseComponent so that showing and hiding it animates its view's alpha over a set
 * duration (150 ms unless given) instead of switching at once. The wrapped component's own show
 * runs when the fade-in starts, and its own hide runs only once the fade-out ends. If the
 * component has no view yet, neither call does anything, not even the wrapped show or hide.
 */
package com.alletec.doris.custom.ui.view.plugin.appearance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;

public class FadeComponentProxy extends BaseComponentProxy {

    /**
     * Default fade length in milliseconds, used by the one-argument factory.
     */
    public static final long FADE_DURATION_MS = 150L;

    /**
     * Length of both the fade-in and the fade-out, in milliseconds.
     */
    private final long duration;

    public static FadeComponentProxy of(BaseComponent<?> component) {
        return new FadeComponentProxy(component, FADE_DURATION_MS);
    }

    @SuppressWarnings("WeakerAccess")
    public static FadeComponentProxy of(BaseComponent<?> component, long duration) {
        return new FadeComponentProxy(component, duration);
    }

    public FadeComponentProxy(BaseComponent<?> component, long duration) {
        super(component);
        this.duration = duration;
    }

    @Override
    public void show() {
        View view = component.getView();
        if (view == null) {
            return;
        }
        // The wrapped show runs at animation start rather than at the end, so the component's own
        // show logic is applied while its view fades from its current alpha up to 1.
        view.animate()
                .alpha(1)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        component.show();
                    }
                });
    }

    @Override
    public void hide() {
        View view = component.getView();
        if (view == null) {
            return;
        }
        // The wrapped hide is delayed to onAnimationEnd so the fade from the current alpha down to
        // 0 stays visible before the component's own hide logic runs.
        view.animate()
                .alpha(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        component.hide();
                    }
                });
    }

}
