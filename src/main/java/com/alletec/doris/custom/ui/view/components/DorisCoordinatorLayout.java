package com.alletec.doris.custom.ui.view.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Root of the player. Touches that no child takes and no behavior handles, such as those on the
 * empty part of the playlist sheet, go on to the proxy view, the player view.
 */
public class DorisCoordinatorLayout extends CoordinatorLayout {

    private View proxyView;

    public DorisCoordinatorLayout(Context context) {
        super(context);
    }

    public void setProxyView(View proxyView) {
        this.proxyView = proxyView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The proxy sees an event only when the layout itself did not consume it; with a null
        // proxy the layout's result stands alone.
        return super.onTouchEvent(event) || (proxyView != null && proxyView.onTouchEvent(event));
    }
}
