package com.alletec.doris.custom.ui.view.plugin.appearance;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.IBaseComponentInput;

/**
 * Wraps a component to change how it is shown and hidden. A proxy equals its component and any
 * other proxy of it, so lists of components and proxies can be matched against each other.
 */
public abstract class BaseComponentProxy implements IBaseComponentInput {

    protected final BaseComponent<?> component;

    /**
     * The component must not be null, or equals and hashCode throw.
     */
    public BaseComponentProxy(BaseComponent<?> component) {
        this.component = component;
    }

    public BaseComponent<?> getComponent() {
        return component;
    }

    @Override
    public boolean equals(Object obj) {
        // A proxy is unwrapped first, so two proxies of one component are equal.
        return component.equals(obj instanceof BaseComponentProxy ? ((BaseComponentProxy) obj).component : obj);
    }

    @Override
    public int hashCode() {
        // Same hash as the component, which equals needs.
        return component.hashCode();
    }
}
