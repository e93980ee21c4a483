package com.alletec.doris.custom.ui.view.components.playlist.bottomsheet;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet that can be switched off: while disabled it takes no touches and no nested
 * scrolls, so it can be neither dragged nor flung.
 */
public class DorisBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean enabled;

    /**
     * enabled sets whether the sheet starts out usable.
     */
    public DorisBottomSheetBehavior(Context context, boolean enabled) {
        super();
        this.enabled = enabled;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> DorisBottomSheetBehavior<V> from(V view) {
        // BottomSheetBehavior.from throws unless the view's CoordinatorLayout params carry a
        // behavior; a behavior of another class fails the cast with ClassCastException.
        return (DorisBottomSheetBehavior<V>) BottomSheetBehavior.from(view);
    }

    /**
     * Only sets the flag: it counts from the next touch and the next layout, and does not move a
     * sheet already laid out.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * While disabled the sheet is laid out below the parent's bottom edge, so it covers nothing.
     */
    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        boolean laidOut = super.onLayoutChild(parent, child, layoutDirection);
        if (!enabled) {
            // Moves the top to the parent's height, e.g. top 600 in a 1000 px parent shifts down
            // by 400.
            child.offsetTopAndBottom(parent.getHeight() - child.getTop());
        }
        return laidOut;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // The && short-circuits, so while disabled the base behavior never sees the event.
        return enabled && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return enabled && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Refusing the nested scroll keeps a scrolling child from dragging the sheet.
        return enabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
