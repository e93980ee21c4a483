/*
 * Adapts the playlist view to the generic playlist component. The constructor subscribes to the
 * view's Output and relays each event to the component's output, turning a drag into
 * onInteraction. That output field is read when an event fires, not when subscribing. Show, hide
 * and collapse work on the bottom sheet through the view's peek height, alpha and collapse calls.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.playlist.base.PlaylistComponent;

public class DorisPlaylistComponent extends PlaylistComponent<DorisPlaylistView> {

    public DorisPlaylistComponent(DorisPlaylistView view) {
        super(view);

        this.view.setOutput(new DorisPlaylistView.Output() {
            @Override
            public void onDragging() {
                output.onInteraction();
            }

            @Override
            public void onCollapsed() {
                output.onCollapsed();
            }

            @Override
            public void onSlide(float slideOffset, int direction) {
                output.onSlide(slideOffset, direction);
            }

            @Override
            public void onPlaylistItemSelected(PlaylistItem playlistItem) {
                output.onPlaylistItemSelected(playlistItem);
            }
        });
    }

    @Override
    public void collapse() {
        view.collapse();
    }

    @Override
    public void show() {
        // BottomSheetBehavior takes the peek height in pixels. The view ignores this call while it
        // has no behavior, that is, before its first attach.
        view.setPeekHeight(80);
        super.show();
    }

    @Override
    public void hide() {
        view.collapse();
        view.setAlpha(0f);
        view.setPeekHeight(0);
    }

    @Override
    public void setListPadding(int left, int top, int right, int bottom) {
        view.setListPadding(left, top, right, bottom);
    }

    /**
     * Only a portrait switch while the sheet is expanded hides it; landscape rotation leaves the
     * playlist as it is.
     */
    @Override
    public void onRotation(boolean landscape) {
        if (!landscape && view.isExpanded()) {
            hide();
        }
    }
}
