package com.alletec.doris.custom.ui.view.components.externaloverlay;

import com.alletec.doris.custom.ui.view.components.externaloverlay.base.ExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;

/**
 * Opens the overlay panel when shown and closes it when hidden; the container goes away once the
 * panel is closed. Without an overlay only the empty container shows and hides.
 */
public class DorisExternalOverlayComponent extends ExternalOverlayComponent<DorisExternalOverlayView> {

    private final BaseOverlay overlay;
    private boolean isOpen;

    public DorisExternalOverlayComponent(DorisExternalOverlayView view, BaseOverlay overlay) {
        super(view);
        this.overlay = overlay;
        if (overlay != null) {
            // Added once here; show and hide never add it again.
            view.addView(overlay);
        }
    }

    @Override
    public void show() {
        super.show();
        // isOpen keeps a repeated show from opening the panel a second time.
        if (overlay != null && !isOpen) {
            isOpen = true;
            overlay.show(() -> { });
        }
    }

    @Override
    public void hide() {
        if (overlay == null || !isOpen) {
            super.hide();
            return;
        }
        isOpen = false;
        // isOpen is cleared before closing, and the container hides only once the panel's close
        // completes.
        overlay.hide(super::hide);
    }
}
