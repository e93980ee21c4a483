/*
 * Keeps no output, so it reports no events. EMPTY is a shared instance built with no view.
 */
package com.alletec.doris.custom.ui.view.components.loading.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Shows that playback is loading.
 */
public abstract class LoadingComponent<T extends BaseView> extends BaseComponent<T> {

    public static final LoadingComponent<?> EMPTY = new LoadingComponent<BaseView>(null) { };

    public LoadingComponent(T view) {
        super(view);
    }
}
