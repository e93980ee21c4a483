package com.alletec.doris.custom.ui.view.overlay.base;

import android.view.View;

/**
 * Content placed in an overlay, told when the overlay opens and closes.
 */
public interface IOverlayContentView {

    /**
     * A view has one parent, so this view can sit in only one overlay at a time.
     */
    View getAsView();

    void onShow();

    void onHide();
}
