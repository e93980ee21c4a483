/*
 * Generic base that fixes the view type a watermark component wraps, and offers one shared
 * instance with no view.
 */
package com.alletec.doris.custom.ui.view.components.watermark.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Watermark over the video.
 */
public abstract class WatermarkComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * Anonymous subclass built with a null view, created once and shared through this static
     * field.
     */
    public static final WatermarkComponent<?> EMPTY = new WatermarkComponent<BaseView>(null) { };

    public WatermarkComponent(T view) {
        super(view);
    }
}
