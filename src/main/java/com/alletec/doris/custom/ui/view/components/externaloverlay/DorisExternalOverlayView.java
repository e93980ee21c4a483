package com.alletec.doris.custom.ui.view.components.externaloverlay;

import android.view.ViewGroup;

import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * Container of the external overlay panel, which places itself with RelativeLayout rules.
 */
public class DorisExternalOverlayView extends BaseView {

    public DorisExternalOverlayView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    /**
     * Nothing to inflate; the panel is added by the component and places itself.
     */
    @Override
    public void init() {
    }
}
