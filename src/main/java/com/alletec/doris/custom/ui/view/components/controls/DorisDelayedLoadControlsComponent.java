/*
 * Sends resume and restart taps to the output. The listeners read the output field at tap time, so
 * a later setOutput still applies.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.view.components.controls.base.DelayedLoadControlsComponent;

public class DorisDelayedLoadControlsComponent extends DelayedLoadControlsComponent<DorisDelayedLoadControlsView> {

    public DorisDelayedLoadControlsComponent(DorisDelayedLoadControlsView view) {
        super(view);
        view.resumeButton.setOnClickListener(v -> output.onResume());
        view.restartButton.setOnClickListener(v -> output.onRestart());
    }
}
