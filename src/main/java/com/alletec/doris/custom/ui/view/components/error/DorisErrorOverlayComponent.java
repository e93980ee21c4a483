package com.alletec.doris.custom.ui.view.components.error;

import com.alletec.doris.custom.ui.view.components.error.base.ErrorOverlayComponent;

public class DorisErrorOverlayComponent extends ErrorOverlayComponent<DorisErrorOverlayView> {

    public DorisErrorOverlayComponent(DorisErrorOverlayView view) {
        super(view);

        // The retry button is wired once here; each click is forwarded to the component output
        // without any state check.
        view.retryButton.setOnClickListener(v -> {
            output.onRetry();
        });
    }

    @Override
    public void showError(String errorMessage, String details) {
        view.showError(errorMessage, details);
    }

    /**
     * Delegates with null details, so the view decides how to show an error without
     * details.
     */
    @Override
    public void showError(String errorMessage) {
        showError(errorMessage, null);
    }
}
