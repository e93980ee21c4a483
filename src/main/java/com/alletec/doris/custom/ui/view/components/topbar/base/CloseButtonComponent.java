package com.alletec.doris.custom.ui.view.components.topbar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Button that closes the player.
 */
public abstract class CloseButtonComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * EMPTY is one shared instance on a null view, for a player with no close button.
     */
    public static final CloseButtonComponent<?> EMPTY = new CloseButtonComponent<BaseView>(null) { };

    /**
     * A no-op default, so a click before setOutput does nothing instead of failing.
     */
    protected Output output = new Output() { };

    public CloseButtonComponent(T view) {
        super(view);
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Every method has an empty default, so the output does nothing until one is set.
     */
    public interface Output {
        default void onClose() { }
    }
}
