/*
 * Generic base that fixes the view type a controls scrim component wraps, and offers one shared
 * instance with no view.
 */
package com.alletec.doris.custom.ui.view.components.overlay.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Scrim behind the controls.
 */
public abstract class ControlsOverlayComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * Anonymous subclass built with a null view, created once and shared through this static
     * field.
     */
    public static final ControlsOverlayComponent<?> EMPTY = new ControlsOverlayComponent<BaseView>(null) { };

    public ControlsOverlayComponent(T view) {
        super(view);
    }
}
