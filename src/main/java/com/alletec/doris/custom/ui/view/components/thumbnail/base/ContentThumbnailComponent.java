/*
 * Generic base that fixes the view type a poster image component wraps, and offers one shared
 * instance with no view.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Poster image of the content.
 */
public abstract class ContentThumbnailComponent<T extends BaseView> extends BaseComponent<T> {

    /**
     * Anonymous subclass built with a null view, created once and shared through this static
     * field.
     */
    public static final ContentThumbnailComponent<?> EMPTY = new ContentThumbnailComponent<BaseView>(null) { };

    public ContentThumbnailComponent(T view) {
        super(view);
    }
}
