package com.alletec.doris.custom.ui.view.components.overlay;

import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

/**
 * Supplies the content of the external overlay; a view it does not supply is null.
 */
public interface OverlayViewFactory {

    /**
     * Each default returns null, so an implementation overrides only the views it actually
     * supplies.
     */
    default IOverlayContentView getSideView() {
        return null;
    }

    default IOverlayContentView getBottomView() {
        return null;
    }

    default IOverlayContentView getFullView() {
        return null;
    }
}
