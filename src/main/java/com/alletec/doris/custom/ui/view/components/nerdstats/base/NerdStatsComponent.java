/*
 * Keeps the output that concrete nerd stats overlays report to, which setOutput replaces, and a
 * shared EMPTY instance built with no view. Its Input methods come from INerdStatsComponent.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Base of the nerd stats overlay.
 * Its output does nothing until one is set.
 */
public abstract class NerdStatsComponent<T extends BaseView> extends BaseComponent<T> implements INerdStatsComponent.Input {

    public static final NerdStatsComponent<?> EMPTY = new NerdStatsComponent<BaseView>(null) { };

    /**
     * Does nothing until it is replaced, so calls made before setOutput have no effect.
     */
    protected INerdStatsComponent.Output output = new INerdStatsComponent.Output() { };

    public NerdStatsComponent(T view) {
        super(view);
    }

    public void setOutput(INerdStatsComponent.Output output) {
        this.output = output;
    }
}
