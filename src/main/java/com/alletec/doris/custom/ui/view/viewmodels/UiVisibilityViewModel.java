/*
 * Records the player UI state as public flags plus the video type, and derives from them which
 * components are listed as always hidden or always shown. getForeverHiddenUi and getForeverShownUi
 * each build a new list from a PlayerViewComponents instance on every call, so call them again
 * after any flag changes. The Builder sets only five flags. isInPictureInPictureMode,
 * isNerdStatsEnabled, isDevSettingsEnabled, isAdPlaying and videoType have no builder setter and
 * keep their defaults unless the fields are assigned.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.ui.view.components.PlayerViewComponents;
import com.alletec.doris.custom.ui.view.components.base.IBaseComponentInput;
import com.alletec.doris.custom.ui.view.plugin.appearance.FadeComponentProxy;
import com.alletec.doris.entity.VideoType;

import java.util.ArrayList;
import java.util.List;

public class UiVisibilityViewModel {

    public boolean hasSettings;
    public boolean hasShare;
    public boolean hasFullScreen;
    public boolean isAudioOnly;
    public boolean isLandscape;
    public boolean isInPictureInPictureMode;
    public boolean isNerdStatsEnabled;
    public boolean isDevSettingsEnabled;
    public boolean isAdPlaying;

    /**
     * Starts as UNKNOWN, which triggers none of the live-specific hiding.
     */
    public VideoType videoType = VideoType.UNKNOWN;

    /**
     * The conditions are checked independently and their results appended in order, so a component
     * can appear more than once. For example, a live stream in picture-in-picture lists controls
     * twice, and portrait picture-in-picture lists playlist twice.
     */
    public List<IBaseComponentInput> getForeverHiddenUi(PlayerViewComponents components) {
        List<IBaseComponentInput> values = new ArrayList<>();
        // Live streams hide both the delayed-load controls and the regular controls.
        if (videoType == VideoType.LIVE) {
            values.add(components.delayedLoadControls);
            values.add(components.controls);
        }
        // Picture-in-picture hides every listed component, including close and error, which are
        // not hidden in any other case.
        if (isInPictureInPictureMode) {
            values.add(components.overlay);
            values.add(components.controls);
            values.add(components.loading);
            values.add(components.topBar);
            values.add(components.channelLogo);
            values.add(components.timeBar);
            values.add(components.screenControls);
            values.add(components.delayedLoadControls);
            values.add(components.restartControls);
            values.add(components.playlist);
            values.add(components.thumbnail);
            values.add(components.close);
            values.add(components.watermark);
            values.add(components.externalOverlay);
            values.add(components.error);
            values.add(components.nowPlaying);
        }
        // During an ad, components are wrapped in FadeComponentProxy rather than added directly.
        // Close, error and delayedLoadControls are left out; close is instead returned by
        // getForeverShownUi while an ad plays.
        if (isAdPlaying) {
            values.add(FadeComponentProxy.of(components.overlay));
            values.add(FadeComponentProxy.of(components.controls));
            values.add(FadeComponentProxy.of(components.loading));
            values.add(FadeComponentProxy.of(components.topBar));
            values.add(FadeComponentProxy.of(components.channelLogo));
            values.add(FadeComponentProxy.of(components.timeBar));
            values.add(FadeComponentProxy.of(components.screenControls));
            values.add(FadeComponentProxy.of(components.restartControls));
            values.add(FadeComponentProxy.of(components.playlist));
            values.add(FadeComponentProxy.of(components.thumbnail));
            values.add(FadeComponentProxy.of(components.watermark));
            values.add(FadeComponentProxy.of(components.externalOverlay));
            values.add(FadeComponentProxy.of(components.nowPlaying));
        }

        // isLandscape defaults to false, so these three stay hidden unless the builder or a caller
        // sets landscape.
        if (!isLandscape) {
            values.add(components.playlist); // hide playlist in portrait mode, only show it in landscape
            values.add(components.nowPlaying); // hide now playing in portrait mode
            values.add(components.channelLogo); // do not show channel logo in portrait mode
        }

        return values;
    }

    /**
     * Audio-only content keeps the thumbnail visible and an ad keeps close visible. With both
     * flags false, the list is empty.
     */
    public List<IBaseComponentInput> getForeverShownUi(PlayerViewComponents components) {
        List<IBaseComponentInput> values = new ArrayList<>();
        if (isAudioOnly) {
            values.add(components.thumbnail);
        }
        if (isAdPlaying) {
            values.add(components.close);
        }
        return values;
    }

    public static class Builder {

        /**
         * The builder edits this one instance and build returns it without copying. Setter calls
         * made after build therefore change the view model already handed out.
         */
        public UiVisibilityViewModel viewModel;

        public Builder() {
            viewModel = new UiVisibilityViewModel();
        }

        public Builder setHasSettings(boolean hasSettings) {
            viewModel.hasSettings = hasSettings;
            return this;
        }

        public Builder setHasShare(boolean hasShare) {
            viewModel.hasShare = hasShare;
            return this;
        }

        public Builder setHasFullScreen(boolean hasFullScreen) {
            viewModel.hasFullScreen = hasFullScreen;
            return this;
        }

        public Builder setIsAudioOnly(boolean isAudioOnly) {
            viewModel.isAudioOnly = isAudioOnly;
            return this;
        }

        public Builder setIsLandscape(boolean isLandscape) {
            viewModel.isLandscape = isLandscape;
            return this;
        }

        public UiVisibilityViewModel build() {
            return viewModel;
        }

    }

}
