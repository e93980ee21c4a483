package com.alletec.doris.custom.ui.view.components.thumbnail;

import com.alletec.doris.custom.ui.view.components.thumbnail.base.ContentThumbnailComponent;

/**
 * Adds only the one-time thumbnail load to the base component.
 */
public class DorisContentThumbnailComponent extends ContentThumbnailComponent<DorisContentThumbnailView> {

    /**
     * The thumbnail URL does not change, so the image is fetched once, ahead of the first show.
     */
    public DorisContentThumbnailComponent(DorisContentThumbnailView view) {
        super(view);
        view.loadThumbnail();
    }
}
