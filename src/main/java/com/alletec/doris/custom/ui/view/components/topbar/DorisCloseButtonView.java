/*
 * Close-button component whose init only inflates its layout into this view; the shown code
 * attaches no click handling of its own.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisCloseButtonView extends BaseView {

    public DorisCloseButtonView(ViewGroup container, MainViewModel viewModel) {
        super(container, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_close_button, this);
    }

}
