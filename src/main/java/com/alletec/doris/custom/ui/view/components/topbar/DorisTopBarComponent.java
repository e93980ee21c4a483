/*
 * Top bar component that forwards share and external overlay clicks to its output, and refreshes
 * the title from the metadata view model each time it is shown.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import com.alletec.doris.custom.ui.view.components.topbar.base.TopBarComponent;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisTopBarComponent extends TopBarComponent<DorisTopBarView> {

    private final MainViewModel viewModel;

    public DorisTopBarComponent(DorisTopBarView view, MainViewModel viewModel) {
        super(view);
        this.viewModel = viewModel;
        // Both listeners read output when clicked, so an output set later still receives the
        // events.
        view.shareButton.setOnClickListener(v -> output.onShare());
        view.externalOverlayButton.setOnClickListener(v -> output.onExternalOverlay());
    }

    /**
     * The title is read on every show, since program changes update it.
     */
    @Override
    public void show() {
        view.setTitle(viewModel.metadataViewModel.title);
        // The title text is already in place when the base show runs.
        super.show();
    }
}
