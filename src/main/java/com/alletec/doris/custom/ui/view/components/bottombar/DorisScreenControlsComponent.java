package com.alletec.doris.custom.ui.view.components.bottombar;

import com.alletec.doris.custom.ui.view.components.bottombar.base.ScreenControlsComponent;
import com.alletec.doris.custom.utils.ScreenUtils;

public class DorisScreenControlsComponent extends ScreenControlsComponent<DorisScreenControlsView> {

    public DorisScreenControlsComponent(DorisScreenControlsView view) {
        super(view);
        // Each click reads the output field at that moment, so an output set later still receives
        // these calls.
        view.settingsButton.setOnClickListener(v -> output.onSettings());
        // Landscape is full screen, so the button leaves it there and enters it otherwise.
        view.fullScreenButton.setOnClickListener(v -> output.onFullScreen(!ScreenUtils.isLandscape(v.getContext())));
    }
}
