/*
 * Holds the output that concrete centre controls report to and a shared EMPTY instance built with
 * no view. The Input side comes from IPlaybackControlsComponent.
 */
package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Base of the centre playback controls.
 * Its output does nothing until one is set.
 */
public abstract class PlaybackControlsComponent<T extends BaseView> extends BaseComponent<T> implements IPlaybackControlsComponent.Input {

    public static final PlaybackControlsComponent<?> EMPTY = new PlaybackControlsComponent<BaseView>(null) { };

    /**
     * Starts as an anonymous no-op, so subclasses can call it before setOutput.
     */
    protected IPlaybackControlsComponent.Output output = new IPlaybackControlsComponent.Output() { };

    public PlaybackControlsComponent(T view) {
        super(view);
    }

    public void setOutput(IPlaybackControlsComponent.Output output) {
        this.output = output;
    }
}
