/*
 * Specialises PlayerView by supplying its overlay, its view plugins and its component set. It
 * chooses the overlay from the content views the factory offers. The plugin and component
 * factories pass along this view, the view model and, for components, the inherited root view and
 * overlay.
 */
package com.alletec.doris.custom.ui.view.components;

import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.ExpandedOverlay;
import com.alletec.doris.custom.ui.view.overlay.FullOverlay;
import com.alletec.doris.custom.ui.view.overlay.SideOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.alletec.doris.custom.ui.view.plugin.ViewPlugins;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisPlayerView extends PlayerView {

  public DorisPlayerView(DorisCoordinatorLayout coordinatorLayout, OverlayViewFactory overlayViewFactory,
                         ViewChromecastManager viewChromecastManager, MainViewModel viewModel) {
    super(coordinatorLayout, overlayViewFactory, viewChromecastManager, viewModel);
  }

  /**
   * Both side and bottom views give an ExpandedOverlay built over the content frame and surface.
   * Only a side view gives a SideOverlay. With no side view, any bottom view is ignored and the
   * full view is tried instead.
   */
  @Override
  public BaseOverlay createOverlay() {
    IOverlayContentView sideView = overlayViewFactory.getSideView();
    IOverlayContentView bottomView = overlayViewFactory.getBottomView();
    if (sideView != null && bottomView != null) {
      return new ExpandedOverlay(getContentFrame(), getSurfaceView(), sideView, bottomView);
    } else if (sideView != null) {
      // The side overlay is built with a fixed 0.48F argument.
      return new SideOverlay(sideView, 0.48F);
    } else {
      IOverlayContentView fullView = overlayViewFactory.getFullView();
      if (fullView != null) {
        return new FullOverlay(fullView);
      }
    }

    // Reached when there is no side view and no full view, even if a bottom view exists; callers
    // receive no overlay.
    return null;
  }

  @Override
  public ViewPlugins createViewPlugins(ViewChromecastManager viewChromecastManager) {
    return ViewPlugins.ViewPluginsFactory.create(this, viewChromecastManager, viewModel);
  }

  @Override
  public PlayerViewComponents createComponents() {
    // Passes the inherited overlay field as it stands when this is called, which may be null if
    // createOverlay found no usable views.
    return new DorisPlayerViewComponents(rootView, this, overlay, viewModel);
  }
}
