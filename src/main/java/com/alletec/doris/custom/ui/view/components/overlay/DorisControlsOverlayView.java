/*
 * Supplies the view for the controls overlay: the constructor hands the player view and view model
 * to BaseView, and init inflates the controls overlay layout into this view.
 */
package com.alletec.doris.custom.ui.view.components.overlay;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisControlsOverlayView extends BaseView {

    public DorisControlsOverlayView(ViewGroup playerView, MainViewModel viewModel) {
        super(playerView, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_controls_overlay, this);
    }
}
