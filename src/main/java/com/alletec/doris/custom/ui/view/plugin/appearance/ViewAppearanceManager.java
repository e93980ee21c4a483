/*
 * Decides which player UI components are shown or hidden for each ViewStateManager state, and
 * adjusts their alpha while the playlist panel slides. onStateChanged records the state and builds
 * a show list and a hide list for it. It then lets the visibility view model force components
 * permanently shown or hidden, and finally calls show on every entry and then hide on every entry.
 * onPlaylistSlide reads the state recorded by onStateChanged and only acts in the playlist state.
 * onRotation forwards orientation changes to the components.
 */
package com.alletec.doris.custom.ui.view.plugin.appearance;

import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.PlayerViewComponents;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.IBaseComponentInput;
import com.alletec.doris.custom.ui.view.components.watermark.base.WatermarkComponent;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager.State;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages which UI components should be visible. Uses {@link ViewStateManager} output to act upon UI
 * state changes.
 */
public class ViewAppearanceManager implements ViewStateManager.StateListener {

    /**
     * Component holder taken from the PlayerView at construction; every list and alpha change in
     * this class goes through it.
     */
    private final PlayerViewComponents components;
    private final UiVisibilityViewModel uiVisibilityViewModel;
    /**
     * Last state passed to onStateChanged, or null before the first call. It is the only state
     * onPlaylistSlide consults.
     */
    private State currentState;

    public ViewAppearanceManager(PlayerView playerView, MainViewModel viewModel) {
        components = playerView.components;
        uiVisibilityViewModel = viewModel.visibilityViewModel;
    }

    /**
     * Changes the alpha property of certain UI components when sliding playlist panel.
     * Applies to {@link State#playlist}.
     * @param slideOffset
     *         Between 0 and 1, sliding progress
     * @param expanding
     *         {@code 1} if expanding
     */
    public void onPlaylistSlide(float slideOffset, int expanding) {
        if (currentState != State.playlist) {
            return;
        }

        // The playlist alpha only follows the offset while expanding and still below 1. For
        // example, offset 0.4 sets it to 0.4, and once it reaches 1 later slide events leave it
        // alone.
        if (components.playlist.getAlpha() < 1 && expanding == 1) {
            components.playlist.setAlpha(slideOffset);
        }

        if (expanding == 1) {
            // Controls fade in the opposite direction to the slide. The min() means their alpha
            // can only drop: at offset 0.3 the target is 0.7, but if the controls are already at
            // 0.5 they stay at 0.5. The group is skipped entirely once its alpha is exactly 0.
            float controlsAlpha = 1 - slideOffset;
            if (components.controls.getAlpha() != 0) {
                controlsAlpha = Math.min(controlsAlpha, components.controls.getAlpha());
                components.controls.setAlpha(controlsAlpha);
                components.timeBar.setAlpha(controlsAlpha);
                components.nowPlaying.setAlpha(controlsAlpha);
                components.screenControls.setAlpha(controlsAlpha);
            }
            // The top bar, logo and close button track the offset until they reach full alpha.
            // After that, further expansion does not change them.
            if (components.topBar.getAlpha() != 1) {
                components.topBar.setAlpha(slideOffset);
                components.channelLogo.setAlpha(slideOffset);
                components.close.setAlpha(slideOffset);
            }
            // The controls group is hidden once the computed alpha is 0. If controls were already
            // at alpha 0, the value is just 1 - slideOffset, so the hide happens only at offset 1.
            if (controlsAlpha == 0) {
                components.controls.hide();
                components.timeBar.hide();
                components.nowPlaying.hide();
                components.screenControls.hide();
            }
        } else {
            // While collapsing, the controls group takes the smaller of the offset and its current
            // alpha, so it never brightens here. For example, at offset 0.6 with controls at 0.2,
            // they stay at 0.2. The top bar group and the playlist follow the offset directly.
            float controlsAlpha = Math.min(slideOffset, components.controls.getAlpha());
            components.controls.setAlpha(controlsAlpha);
            components.screenControls.setAlpha(controlsAlpha);
            components.timeBar.setAlpha(controlsAlpha);
            components.nowPlaying.setAlpha(controlsAlpha);

            components.topBar.setAlpha(slideOffset);
            components.channelLogo.setAlpha(slideOffset);
            components.close.setAlpha(slideOffset);

            components.playlist.setAlpha(slideOffset);
        }
    }

    /**
     * Enables/disables landscape/portrait UI of each component.
     * @param landscape
     *         {@code true} if the UI of each component should be changed to reflect landscape
     *         orientation
     */
    public void onRotation(boolean landscape) {
        // Forwards the orientation flag to each listed component in a fixed order; this class
        // keeps no orientation of its own.
        components.overlay.onRotation(landscape);
        components.controls.onRotation(landscape);
        components.loading.onRotation(landscape);
        components.topBar.onRotation(landscape);
        components.timeBar.onRotation(landscape);
        components.screenControls.onRotation(landscape);
        components.delayedLoadControls.onRotation(landscape);
        components.restartControls.onRotation(landscape);
        components.playlist.onRotation(landscape);
        components.thumbnail.onRotation(landscape);
        components.close.onRotation(landscape);
        components.watermark.onRotation(landscape);
        components.error.onRotation(landscape);
        components.nerdStats.onRotation(landscape);
        components.externalOverlay.onRotation(landscape);
        components.nowPlaying.onRotation(landscape);
        components.channelLogo.onRotation(landscape);
    }

    @Override
    public void onStateChanged(ViewStateManager.State state) {
        // Each list starts empty, so states that fill only one of them leave the other empty. Both
        // are later changed by applyForeverUi.
        List<IBaseComponentInput> showList = new ArrayList<>();
        List<IBaseComponentInput> hideList = new ArrayList<>();

        // Recorded before the switch, so even states that hit the default branch update
        // currentState. As a result, any non-playlist state stops onPlaylistSlide from acting.
        currentState = state;

        // Find the components which should be shown and the ones which should be hidden
        switch (state) {
            // Controls state: the playback UI fades in, while the watermark and all hidden
            // components switch immediately without a fade.
            case controls:
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList.
                // Without the copy, the removeAll and addAll calls in applyForeverUi would throw
                // UnsupportedOperationException.
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.screenControls),
                        FadeComponentProxy.of(components.controls),
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.timeBar),
                        FadeComponentProxy.of(components.nowPlaying),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.playlist),
                        components.watermark
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.delayedLoadControls,
                        components.restartControls,
                        components.thumbnail,
                        components.externalOverlay,
                        components.dim
                ));
                break;
            // UI hidden: most of the UI fades out, while delayed-load controls, external overlay
            // and dim disappear instantly. The watermark is the only component shown.
            case uiHidden:
                hideList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.screenControls),
                        FadeComponentProxy.of(components.controls),
                        components.delayedLoadControls,
                        FadeComponentProxy.of(components.restartControls),
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.timeBar),
                        FadeComponentProxy.of(components.nowPlaying),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.loading),
                        FadeComponentProxy.of(components.playlist),
                        FadeComponentProxy.of(components.thumbnail),
                        components.externalOverlay,
                        components.dim
                ));
                showList = new ArrayList<>(Arrays.asList(components.watermark));
                break;
            // Both external overlay states share the same lists. The dim layer fades in under the
            // overlay and the regular player UI is cut instantly. Components in neither list, such
            // as error and nerd stats, keep whatever visibility they had.
            case externalOverlay:
            case externalLandscapeOverlay:
                showList = new ArrayList<>(Arrays.asList(
                        components.externalOverlay,
                        FadeComponentProxy.of(components.dim)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.overlay,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.close,
                        components.loading,
                        components.playlist,
                        components.thumbnail,
                        components.nowPlaying
                ));
                break;
            // Preparing: loading, close and overlay appear at once, and the thumbnail fades in
            // behind them.
            case preparing:
                showList = new ArrayList<>(Arrays.asList(
                        components.loading,
                        components.close,
                        components.overlay,
                        FadeComponentProxy.of(components.thumbnail)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.playlist,
                        components.watermark,
                        components.error,
                        components.nowPlaying,
                        components.dim
                ));
                break;
            // Restart: the restart controls replace the normal controls, fading in together with
            // the surrounding chrome.
            case restart:
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.screenControls),
                        FadeComponentProxy.of(components.restartControls),
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.timeBar),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.playlist)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.controls,
                        components.thumbnail,
                        components.watermark,
                        components.externalOverlay,
                        components.nowPlaying,
                        components.dim
                ));
                break;
            // Error: only the overlay, error view and close button fade in; everything else listed
            // is hidden immediately.
            case error:
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.error),
                        FadeComponentProxy.of(components.close)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.loading,
                        components.playlist,
                        components.thumbnail,
                        components.watermark,
                        components.externalOverlay,
                        components.nowPlaying,
                        components.dim
                ));
                break;
            // Seeking only fades out the now-playing info. The show list stays empty and every
            // other component is left unchanged.
            case seeking:
                hideList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.nowPlaying)
                ));
                break;
            // Picture-in-picture hides everything listed, nerd stats included, instantly and
            // without fades.
            case pictureInPicture:
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.overlay,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.close,
                        components.loading,
                        components.playlist,
                        components.thumbnail,
                        components.nerdStats,
                        components.watermark,
                        components.externalOverlay,
                        components.nowPlaying,
                        components.dim
                ));
                break;
            // Delayed load: the thumbnail uses a longer 500 ms fade-out instead of the 150 ms
            // default, while the other components switch at once.
            case delayedLoad:
                showList = new ArrayList<>(Arrays.asList(
                        components.delayedLoadControls,
                        components.close,
                        components.watermark
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.thumbnail, 500L),
                        components.screenControls,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.nowPlaying,
                        components.overlay,
                        components.dim
                ));
                break;
            // Playlist only fades in the top chrome. The controls group is left to
            // onPlaylistSlide, which dims it as the panel moves.
            case playlist:
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.overlay)
                ));
                break;
            // Unhandled states apply nothing; only currentState has changed.
            default:
                return;
        }

        // We may also force the UI to show/hide certain components
        applyForeverUi(showList, hideList);
        // Apply appearance
        applyAppearance(showList, hideList);
    }

    /**
     * Each forced entry is removed from both lists before being appended to the list it belongs
     * in, so it cannot end up in both lists or twice in one. The shown step runs last, so a
     * component in both forced sets ends up only in the show list. For example, in the controls
     * state with the watermark forever hidden, the watermark is dropped from the show list and
     * appended to the hide list.
     */
    private void applyForeverUi(
            List<IBaseComponentInput> showList,
            List<IBaseComponentInput> hideList) {
        List<IBaseComponentInput> foreverHiddenComponents = uiVisibilityViewModel.getForeverHiddenUi(components);
        List<IBaseComponentInput> foreverShownComponents = uiVisibilityViewModel.getForeverShownUi(components);

        showList.removeAll(foreverHiddenComponents);
        hideList.removeAll(foreverHiddenComponents);
        hideList.addAll(foreverHiddenComponents);

        showList.removeAll(foreverShownComponents);
        hideList.removeAll(foreverShownComponents);
        showList.addAll(foreverShownComponents);
    }

    /**
     * All shows run before any hides, each in list order. Fade proxies start animations, so their
     * wrapped show and hide complete later than this loop, at the fade's start and end
     * respectively.
     */
    private void applyAppearance(List<IBaseComponentInput> showList,
            List<IBaseComponentInput> hideList) {
        for (IBaseComponentInput component : showList) {
            component.show();
        }
        for (IBaseComponentInput component : hideList) {
            component.hide();
        }
    }

}
