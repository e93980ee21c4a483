/*
 * Unlike most components here it keeps no output. EMPTY is a shared instance built with no view.
 */
package com.alletec.doris.custom.ui.view.components.dim.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Dims the player behind an open external overlay.
 */
public abstract class DimOverlayComponent<T extends BaseView> extends BaseComponent<T> {

    public static final DimOverlayComponent<?> EMPTY = new DimOverlayComponent<BaseView>(null) { };

    public DimOverlayComponent(T view) {
        super(view);
    }
}
