/*
 * Inflates the delayed load layout, looks up both buttons and labels them from the translation
 * view model. The buttons are public so that DorisDelayedLoadControlsComponent can attach its
 * click listeners, which needs init to have run first.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel.StringId;

/**
 * Resume and restart buttons shown before playback is loaded.
 */
public class DorisDelayedLoadControlsView extends BaseView {

    public TextView resumeButton;
    public TextView restartButton;

    public DorisDelayedLoadControlsView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        // Inflating with this view as root attaches the layout's views to it, so findViewById
        // below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.component_delayed_load_controls, this);
        resumeButton = findViewById(R.id.button_resume);
        resumeButton.setText(viewModel.uiViewModel.translation.string(StringId.resume));
        restartButton = findViewById(R.id.button_restart);
        restartButton.setText(viewModel.uiViewModel.translation.string(StringId.restart));
    }
}
