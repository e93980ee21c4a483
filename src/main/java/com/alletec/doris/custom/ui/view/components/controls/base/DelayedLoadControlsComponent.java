package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Asks, before playback starts, whether to resume or to restart.
 */
public abstract class DelayedLoadControlsComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * One shared instance with a null view; an output set on it reaches every holder.
     */
    public static final DelayedLoadControlsComponent<?> EMPTY = new DelayedLoadControlsComponent<BaseView>(null) { };

    /**
     * A no-op until setOutput, so a button pressed early does nothing.
     */
    protected Output output = new Output() { };

    public DelayedLoadControlsComponent(T view) {
        super(view);
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Every method has an empty default, so the output does nothing until one is set.
     */
    public interface Output {
        default void onResume() { }

        default void onRestart() { }
    }
}
