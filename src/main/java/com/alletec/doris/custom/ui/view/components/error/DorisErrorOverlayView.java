/*
 * Inflates the error layout and keeps the title and details text views for showError, which fills
 * them for each error. The retry button is exposed as a plain View, so a click listener can be
 * attached from outside. Its label comes from the translation view model.
 */
package com.alletec.doris.custom.ui.view.components.error;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel.StringId;

/**
 * Error title, optional details and a retry button.
 */
public class DorisErrorOverlayView extends BaseView {

    public View retryButton;
    private TextView titleTextView;
    private TextView detailsTextView;

    public DorisErrorOverlayView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_error_overlay, this);
        titleTextView = findViewById(R.id.text_error_title);
        detailsTextView = findViewById(R.id.text_error_details);
        // Looked up as a TextView so its label can be set, then kept as a View.
        TextView retry = findViewById(R.id.button_retry);
        retry.setText(viewModel.uiViewModel.translation.string(StringId.tapToRetry));
        retryButton = retry;
    }

    /**
     * Without details only the title shows; without a title the generic error text does.
     */
    public void showError(String errorMessage, String details) {
        titleTextView.setText(errorMessage != null ? errorMessage : viewModel.uiViewModel.translation.string(StringId.errorLoadingVideo));
        // The text is set before the visibility check, so a previous error's details are cleared
        // even when the new ones are hidden.
        detailsTextView.setText(details);
        detailsTextView.setVisibility(details == null || details.isEmpty() ? GONE : VISIBLE);
    }
}
