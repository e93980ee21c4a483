/*
 * Groups the view models read by the player's views and plugins into one object that is passed
 * around whole.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

/**
 * Holds the view models that the player's views and plugins read.
 */
public class MainViewModel {

    /**
     * Each field is final and set once from the constructor argument, so the set of view models
     * stays fixed for this object's life.
     */
    public final UiViewModel uiViewModel;
    public final SettingsViewModel settingsViewModel;
    public final UiVisibilityViewModel visibilityViewModel;
    public final OverlayViewModel overlayViewModel;
    public final RelatedVideosViewModel relatedVideosViewModel;
    public final MetadataViewModel metadataViewModel;

    public MainViewModel(UiViewModel uiViewModel, SettingsViewModel settingsViewModel,
                         UiVisibilityViewModel visibilityViewModel, OverlayViewModel overlayViewModel,
                         RelatedVideosViewModel relatedVideosViewModel, MetadataViewModel metadataViewModel) {
        this.uiViewModel = uiViewModel;
        this.settingsViewModel = settingsViewModel;
        this.visibilityViewModel = visibilityViewModel;
        this.overlayViewModel = overlayViewModel;
        this.relatedVideosViewModel = relatedVideosViewModel;
        this.metadataViewModel = metadataViewModel;
    }
}
