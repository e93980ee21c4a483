/*
 * Adds nothing to BaseComponent beyond a shared EMPTY instance with no view.
 * DorisExternalOverlayComponent opens and closes the panel on show and hide.
 */
package com.alletec.doris.custom.ui.view.components.externaloverlay.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Holds the external overlay panel.
 */
public abstract class ExternalOverlayComponent<T extends BaseView> extends BaseComponent<T> {

    public static final ExternalOverlayComponent<?> EMPTY = new ExternalOverlayComponent<BaseView>(null) { };

    public ExternalOverlayComponent(T view) {
        super(view);
    }
}
