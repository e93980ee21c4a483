package com.alletec.doris.custom.ui.view.components.watermark;

import com.alletec.doris.custom.ui.view.components.watermark.base.WatermarkComponent;

/**
 * Shows the watermark only when it is valid. It is loaded at the first show, once the view is in
 * its parent, because loading sets the view's layout params.
 */
public class DorisWatermarkComponent extends WatermarkComponent<DorisWatermarkView> {

    /**
     * Null until the first show, then the cached result of loadWatermark.
     */
    private Boolean isValid;

    public DorisWatermarkComponent(DorisWatermarkView view) {
        super(view);
    }

    @Override
    public void show() {
        if (isValid == null) {
            isValid = view.loadWatermark();
        }
        // Once invalid, the watermark is not loaded again and the base show is skipped on every
        // call.
        if (isValid) {
            super.show();
        }
    }
}
