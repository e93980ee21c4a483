package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Offers a restart when playback has ended, and the playlist items around the current one.
 */
public abstract class RestartControlsComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * One shared instance with a null view; an output set on it reaches every holder.
     */
    public static final RestartControlsComponent<?> EMPTY = new RestartControlsComponent<BaseView>(null) { };

    /**
     * A no-op until setOutput; events raised before it are lost.
     */
    protected Output output = new Output() { };

    public RestartControlsComponent(T view) {
        super(view);
    }

    /**
     * Replaces the previous output; there is one receiver at a time.
     */
    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Every method has an empty default, so the output does nothing until one is set.
     */
    public interface Output {
        default void onRestart() { }

        default void onPreviousPlaylistItemSelected(PlaylistItem item) { }

        default void onNextPlaylistItemSelected(PlaylistItem item, boolean autoplay) { }
    }
}
