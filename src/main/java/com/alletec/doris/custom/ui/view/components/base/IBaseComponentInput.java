package com.alletec.doris.custom.ui.view.components.base;

/**
 * What ViewAppearanceManager asks of a component, or of a proxy that changes how it appears.
 */
public interface IBaseComponentInput {

    /**
     * With only show and hide, a proxy needs just these two to stand in for a component.
     */
    void show();

    void hide();
}
