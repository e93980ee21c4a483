/*
 * Adds no children; its whole look is the scrim colour set as its background, and
 * DorisDimOverlayComponent shows it only when the overlay asks for dimming.
 */
package com.alletec.doris.custom.ui.view.components.dim;

import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisDimOverlayView extends BaseView {

    public DorisDimOverlayView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        setBackgroundResource(R.color.color_scrim);
    }
}
