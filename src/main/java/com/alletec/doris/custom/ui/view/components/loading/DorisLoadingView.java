/*
 * Supplies the loading component's view: the constructor hands the player view and view model to
 * BaseView, and init fills this view by inflating the loading layout into it.
 */
package com.alletec.doris.custom.ui.view.components.loading;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisLoadingView extends BaseView {

    public DorisLoadingView(ViewGroup playerView, MainViewModel viewModel) {
        super(playerView, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_loading, this);
    }
}
