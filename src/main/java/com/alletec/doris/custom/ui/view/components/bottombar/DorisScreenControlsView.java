/*
 * Inflates the screen controls layout into this view and looks up both buttons.
 * DorisScreenControlsComponent attaches click listeners to them in its constructor, so init must
 * have run before that component is built. The settings label comes from the translation view
 * model.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel.StringId;

/**
 * Settings and full screen buttons, each there only when the visibility view model asks for it.
 */
public class DorisScreenControlsView extends BaseView {

    public TextView settingsButton;
    public TextView fullScreenButton;

    public DorisScreenControlsView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_screen_controls, this);
        settingsButton = findViewById(R.id.button_settings);
        settingsButton.setText(viewModel.uiViewModel.translation.string(StringId.settings));
        // GONE rather than INVISIBLE, so a missing button takes no room in the layout.
        settingsButton.setVisibility(viewModel.visibilityViewModel.hasSettings ? VISIBLE : GONE);
        fullScreenButton = findViewById(R.id.button_full_screen);
        fullScreenButton.setVisibility(viewModel.visibilityViewModel.hasFullScreen ? VISIBLE : GONE);
    }
}
