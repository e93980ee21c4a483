package com.alletec.doris.custom.ui.view.components.bottombar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Settings and full screen buttons beside the time bar.
 */
public abstract class ScreenControlsComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * One shared instance with a null view; an output set on it reaches every holder.
     */
    public static final ScreenControlsComponent<?> EMPTY = new ScreenControlsComponent<BaseView>(null) { };

    /**
     * A no-op until setOutput, so clicks before that are dropped rather than failing on null.
     */
    protected Output output = new Output() { };

    public ScreenControlsComponent(T view) {
        super(view);
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Every method has an empty default, so the output does nothing until one is set.
     */
    public interface Output {
        default void onSettings() { }

        default void onFullScreen(boolean enter) { }
    }
}
