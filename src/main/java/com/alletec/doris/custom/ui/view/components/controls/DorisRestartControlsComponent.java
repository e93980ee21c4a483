/*
 * Connects the restart screen view to the component output. The restart button and the view's
 * previous and next card selections are all forwarded to the output. The view's autoplay countdown
 * runs only while the component is shown, and rotation resizes the playlist cards.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.controls.base.RestartControlsComponent;

public class DorisRestartControlsComponent extends RestartControlsComponent<DorisRestartControlsView> {
    public DorisRestartControlsComponent(DorisRestartControlsView view) {
        super(view);

        view.findViewById(R.id.button_restart).setOnClickListener(v -> output.onRestart());
        // Adapts the view's own Output to the component output so card clicks and countdown
        // autoplay reach the owner.
        view.setOutput(new DorisRestartControlsView.Output() {
            @Override
            public void onPreviousPlaylistItemSelected(PlaylistItem playlistItem) {
                output.onPreviousPlaylistItemSelected(playlistItem);
            }

            @Override
            public void onNextPlaylistItemSelected(PlaylistItem playlistItem, boolean autoPlay) {
                output.onNextPlaylistItemSelected(playlistItem, autoPlay);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The countdown starts after the base show, and hide cancels it so no autoplay fires while
        // hidden.
        view.startAnimation();
    }

    @Override
    public void hide() {
        super.hide();
        view.stopAnimation();
    }

    @Override
    public void onRotation(boolean isLandscape) {
        view.adjustPlaylistCardSize();
    }
}
