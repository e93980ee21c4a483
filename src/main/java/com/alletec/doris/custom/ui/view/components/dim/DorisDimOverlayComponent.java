package com.alletec.doris.custom.ui.view.components.dim;

import com.alletec.doris.custom.ui.view.components.dim.base.DimOverlayComponent;
import com.alletec.doris.custom.ui.view.viewmodels.OverlayViewModel;

/**
 * Dims the player behind the external overlay, only when the overlay asks for it.
 */
public class DorisDimOverlayComponent extends DimOverlayComponent<DorisDimOverlayView> {

    private final OverlayViewModel overlayViewModel;

    public DorisDimOverlayComponent(DorisDimOverlayView view, OverlayViewModel overlayViewModel) {
        super(view);
        this.overlayViewModel = overlayViewModel;
    }

    @Override
    public void show() {
        // The flag is read on every show, so a change applies from the next show; hide is not
        // filtered.
        if (overlayViewModel.dimBackgroundOnOpen) {
            super.show();
        }
    }
}
