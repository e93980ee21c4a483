/*
 * Generic base for the playlist sheet: subclasses report interactions, collapsing, sliding and
 * item picks through a replaceable output. Collapse and list padding do nothing here until a
 * subclass overrides them.
 */
package com.alletec.doris.custom.ui.view.components.playlist.base;

import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Base of the playlist sheet.
 */
public abstract class PlaylistComponent<T extends BaseView> extends BaseComponent<T> {

    public static final PlaylistComponent<?> EMPTY = new PlaylistComponent<BaseView>(null) { };

    /**
     * Starts as a no-op so calls made before setOutput are silently dropped.
     */
    protected Output output = new Output() { };

    public PlaylistComponent(T view) {
        super(view);
    }

    /**
     * Replaces the whole output; events go only to the latest one set.
     */
    public void setOutput(Output output) {
        this.output = output;
    }

    public void collapse() {
    }

    public void setListPadding(int left, int top, int right, int bottom) {
    }

    /**
     * Every method has an empty default, so the output does nothing until one is set.
     */
    public interface Output {
        default void onInteraction() { }

        default void onCollapsed() { }

        /**
         * The offset and direction are passed through unchanged from the subclass that reports the
         * slide.
         */
        default void onSlide(float slideOffset, int direction) { }

        default void onPlaylistItemSelected(PlaylistItem item) { }
    }
}
