/*
 * Gives concrete time bars a place to keep the output they report to, which setOutput replaces,
 * and a shared EMPTY instance built with no view.
 */
package com.alletec.doris.custom.ui.view.components.bottombar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Base of the time bar.
 * Its output does nothing until one is set.
 */
public abstract class TimeBarComponent<T extends BaseView> extends BaseComponent<T> implements ITimeBarComponent.Input {

    public static final TimeBarComponent<?> EMPTY = new TimeBarComponent<BaseView>(null) { };

    /**
     * Starts as an anonymous no-op, so subclasses may call it before setOutput.
     */
    protected ITimeBarComponent.Output output = new ITimeBarComponent.Output() { };

    public TimeBarComponent(T view) {
        super(view);
    }

    public void setOutput(ITimeBarComponent.Output output) {
        this.output = output;
    }
}
