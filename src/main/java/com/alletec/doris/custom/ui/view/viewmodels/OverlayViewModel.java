/*
 * Immutable holder of three overlay settings: whether an external overlay exists, whether the
 * background dims when it opens, and the URL of its button icon.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

public class OverlayViewModel {

    public final boolean hasExternalOverlay;
    public final boolean dimBackgroundOnOpen;
    public final String buttonIconUrl;

    public OverlayViewModel(boolean hasExternalOverlay, boolean dimBackgroundOnOpen, String buttonIconUrl) {
        this.hasExternalOverlay = hasExternalOverlay;
        this.dimBackgroundOnOpen = dimBackgroundOnOpen;
        this.buttonIconUrl = buttonIconUrl;
    }

}
