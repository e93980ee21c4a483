package com.alletec.doris.custom.ui.view.components.topbar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Bar with the title and the share and external overlay buttons.
 */
public abstract class TopBarComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * EMPTY is one shared instance on a null view, for a player with no top bar.
     */
    public static final TopBarComponent<?> EMPTY = new TopBarComponent<BaseView>(null) { };

    /**
     * A no-op default, so button clicks before setOutput do nothing instead of failing.
     */
    protected Output output = new Output() { };

    public TopBarComponent(T view) {
        super(view);
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Every method has an empty default, so the output does nothing until one is set.
     */
    public interface Output {
        default void onShare() { }

        default void onExternalOverlay() { }
    }
}
