/*
 * Keeps the output that concrete error overlays report to, which setOutput replaces, and a shared
 * EMPTY instance built with no view.
 */
package com.alletec.doris.custom.ui.view.components.error.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Base of the error overlay.
 * Its output does nothing until one is set.
 */
public abstract class ErrorOverlayComponent<T extends BaseView> extends BaseComponent<T> implements IErrorOverlayComponent.Input {

    public static final ErrorOverlayComponent<?> EMPTY = new ErrorOverlayComponent<BaseView>(null) { };

    /**
     * An anonymous no-op default, so a subclass may report to it before setOutput is called.
     */
    protected IErrorOverlayComponent.Output output = new IErrorOverlayComponent.Output() { };

    public ErrorOverlayComponent(T view) {
        super(view);
    }

    public void setOutput(IErrorOverlayComponent.Output output) {
        this.output = output;
    }
}
