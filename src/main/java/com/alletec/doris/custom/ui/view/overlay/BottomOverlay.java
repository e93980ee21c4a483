package com.alletec.doris.custom.ui.view.overlay;

import android.widget.FrameLayout;

import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

/**
 * The panel below the shrunk video of an expanded overlay; the expanded overlay sizes and places
 * it.
 */
public class BottomOverlay extends FrameLayout {

    public BottomOverlay(IOverlayContentView overlayContentView) {
        super(overlayContentView.getAsView().getContext());
        addView(overlayContentView.getAsView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // These MATCH_PARENT params are only a starting point until the expanded overlay sets its
        // own.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts hidden until the expanded overlay shows it.
        setVisibility(GONE);
    }
}
