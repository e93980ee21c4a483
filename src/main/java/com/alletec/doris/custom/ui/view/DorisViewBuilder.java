/*
 * Creates the player view for a root layout, handing the overlay factory, Chromecast manager and
 * view model to DorisPlayerView. A null factory is replaced by an empty anonymous
 * OverlayViewFactory, so the view always gets a factory object.
 */
package com.alletec.doris.custom.ui.view;

import com.alletec.doris.custom.ui.view.components.DorisCoordinatorLayout;
import com.alletec.doris.custom.ui.view.components.DorisPlayerView;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisViewBuilder {

    /**
     * Only the static build method is used; the private constructor prevents instances.
     */
    private DorisViewBuilder() {
    }

    /**
     * Builds the player view inside the root. Without an overlay factory the player has no overlay.
     */
    public static PlayerView build(DorisCoordinatorLayout rootView, OverlayViewFactory overlayViewFactory,
                                   ViewChromecastManager viewChromecastManager, MainViewModel viewModel) {
        return new DorisPlayerView(rootView, overlayViewFactory != null ? overlayViewFactory : new OverlayViewFactory() { },
                viewChromecastManager, viewModel);
    }
}
