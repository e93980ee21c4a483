/*
 * Builds the top bar from its layout, then sets the share button's visibility from the visibility
 * view model. It shows the external overlay button and loads its icon from a URL only when the
 * overlay view model enables it. The title text is changed later through setTitle.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * The title, with a share button and an external overlay button when the view models ask for
 * them.
 */
public class DorisTopBarView extends BaseView {

    public View shareButton;
    public ImageView externalOverlayButton;
    private TextView titleTextView;

    public DorisTopBarView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        // Inflation must come first, since every findViewById below looks up children of the
        // inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.component_top_bar, this);
        titleTextView = findViewById(R.id.text_title);
        shareButton = findViewById(R.id.button_share);
        shareButton.setVisibility(viewModel.visibilityViewModel.hasShare ? VISIBLE : GONE);
        externalOverlayButton = findViewById(R.id.button_external_overlay);
        // When no external overlay is set, the button keeps whatever visibility the layout gives
        // it and no icon is loaded.
        if (viewModel.overlayViewModel.hasExternalOverlay) {
            externalOverlayButton.setVisibility(VISIBLE);
            // Glide fetches the icon from the view model's URL into the button itself.
            Glide.with(externalOverlayButton).load(viewModel.overlayViewModel.buttonIconUrl).into(externalOverlayButton);
        }
    }

    /**
     * Relies on init having found the title view; before that, the field is null.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
    }
}
