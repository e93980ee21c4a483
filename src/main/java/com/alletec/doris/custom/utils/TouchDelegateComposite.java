package com.alletec.doris.custom.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parent view takes a single TouchDelegate; this one hands each touch to the delegates of several
 * children, one per child.
 */
public class TouchDelegateComposite extends TouchDelegate {

    private final Map<View, TouchDelegate> delegates = new LinkedHashMap<>();

    public TouchDelegateComposite(View parent) {
        // The empty rect matches no touch, so all handling goes through onTouchEvent below.
        super(new Rect(), parent);
    }

    /**
     * Grows the touch area of each view by the given dp on every side, once the views are laid
     * out. Calling it again for a view replaces its earlier area.
     */
    public static void increaseHitArea(int dp, View... views) {
        for (View view : views) {
            // The view must already have a parent that is a View.
            View parent = (View) view.getParent();
            // Posting waits until layout has run, so getHitRect gives laid-out bounds.
            parent.post(() -> {
                Rect area = new Rect();
                view.getHitRect(area);
                int px = ScreenUtils.convertDpToPixel(view.getContext(), dp);
                // A negative inset grows the rect, e.g. 8 dp at density 2 adds 16 px on each side.
                area.inset(-px, -px);
                // Reuses a composite already on the parent, so views added earlier keep their
                // areas.
                TouchDelegateComposite composite = parent.getTouchDelegate() instanceof TouchDelegateComposite
                        ? (TouchDelegateComposite) parent.getTouchDelegate() : new TouchDelegateComposite(parent);
                composite.delegates.put(view, new TouchDelegate(area, view));
                parent.setTouchDelegate(composite);
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // LinkedHashMap keeps insertion order, so where areas overlap the view added first wins.
        for (TouchDelegate delegate : delegates.values()) {
            // A delegate moves the event onto its view, so each one starts from the original spot.
            event.setLocation(x, y);
            if (delegate.onTouchEvent(event)) {
                return true;
            }
        }
        return false;
    }
}
