/*
 * Sits between the glue and the player view. The glue calls the DorisViewInput methods
 * (showPlaying, showPaused, updatePosition and the rest) to reflect the player, and these move the
 * ViewStateManager between states such as preparing, controls, uiHidden, seeking, playlist, error
 * and restart. In the other direction, component outputs, gestures and settings choices become
 * DorisViewEvent objects passed to glue.onViewEvent. The isPlaying flag, set by showPlaying and
 * cleared by showPaused, showError and showRestart, decides whether the controls timer restarts
 * and whether its timeout hides the controls. The host's lifecycle calls are passed on as host
 * events.
 */
package com.alletec.doris.custom.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.media3.common.text.Cue;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.custom.ui.DorisGlue;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.PlayerViewComponents;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBarView;
import com.alletec.doris.custom.ui.view.components.bottombar.base.ITimeBarComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.base.ScreenControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.DelayedLoadControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.IPlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.RestartControlsComponent;
import com.alletec.doris.custom.ui.view.components.error.base.IErrorOverlayComponent;
import com.alletec.doris.custom.ui.view.components.nerdstats.base.INerdStatsComponent;
import com.alletec.doris.custom.ui.view.components.playlist.base.PlaylistComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.CloseButtonComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.TopBarComponent;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.plugin.ViewPlugins;
import com.alletec.doris.custom.ui.view.plugin.gesture.ViewGestureManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager.State;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.SettingsViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel.StringId;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Drives the player view from the player's state through the UI states, and turns what the user
 * does with the components and gestures into view events for the glue.
 */
public class DorisViewController extends DorisViewInput implements ViewGestureManager.Output {

    /**
     * The speeds offered in the settings dialog. The picked index selects both the stored speed
     * and the speed sent in the event.
     */
    private static final float[] PLAYBACK_SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    private final Context context;
    private final SourceProperties sourceProperties;
    private final PlayerView playerView;
    private final DorisGlue glue;
    private final PlayerViewComponents components;
    private final ViewPlugins plugins;
    private final ViewStateManager stateManager;
    /**
     * True between showPlaying and the next pause, error or restart. Timer handling depends on it.
     */
    private boolean isPlaying;

    public DorisViewController(Context context, SourceProperties sourceProperties, PlayerView playerView,
                               DorisGlue glue, MainViewModel viewModel) {
        super(viewModel);
        this.context = context;
        this.sourceProperties = sourceProperties;
        this.playerView = playerView;
        this.glue = glue;
        components = playerView.components;
        plugins = playerView.plugins;
        stateManager = plugins.viewStateManager;
        // The controller receives the gestures; the timer calls onControlsTimeout when the
        // controls' timeout passes and onTick on each tick.
        plugins.gestureManager.setOutput(this);
        plugins.viewTimerManager.setOutput(this::onControlsTimeout, this::onTick);
        bindComponents();
        // The view may have no overlay. When there is one, closing it returns the UI to controls.
        BaseOverlay overlay = playerView.getOverlayView();
        if (overlay != null) {
            overlay.setOnCloseListener(this::showControls);
        }
        // The first state. showPrepared, showPlaying, showPaused or showError move the UI on from
        // here.
        stateManager.setState(State.preparing);
    }

    /**
     * Gives each component an output: most callbacks emit one view event, and some also cancel the
     * controls timer or change state.
     */
    private void bindComponents() {
        components.controls.setOutput(new IPlaybackControlsComponent.Output() {
            @Override
            public void onPlay() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.playButtonTap));
            }

            @Override
            public void onPause() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.pauseButtonTap));
            }

            @Override
            public void onGoToLive() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.forwardLiveButtonTap));
            }

            @Override
            public void onSeekStarted() {
                // Cancelling the timer keeps the controls from hiding mid-seek; endSeek later
                // calls showControls, which restarts it if playing.
                plugins.viewTimerManager.cancel();
            }

            @Override
            public void onSeekTimeChanged(long seekTimeMs, long deltaMs) {
                showSeek(seekTimeMs, deltaMs);
            }

            @Override
            public void onSeekEnded(long seekTimeMs) {
                // The sign picks the event: +10,000 gives forwardButtonTap and -10,000 gives
                // rewindButtonTap. Zero also counts as rewind, and the same value is sent as
                // seekBy.
                endSeek(seekTimeMs > 0 ? DorisViewEvent.Event.forwardButtonTap : DorisViewEvent.Event.rewindButtonTap, seekTimeMs);
            }
        });
        components.timeBar.setOutput(new ITimeBarComponent.Output() {
            @Override
            public void onScrubStart() {
                plugins.viewTimerManager.cancel();
                // In the seeking state updatePosition stops moving the thumb, so player position
                // updates don't fight the user's finger.
                stateManager.setState(State.seeking);
            }

            @Override
            public void onScrubMove(long position) {
                // A preview is requested on every move; the image comes back through
                // showPreviewImage.
                emit(atPosition(DorisViewEvent.Event.requestPreviewImage, position));
            }

            @Override
            public void onScrubStop(long position) {
                // The position label is hidden before the seek is emitted, and then the controls
                // come back with a fresh timeout.
                components.timeBar.hidePositionAboveSeekThumb();
                emit(atPosition(DorisViewEvent.Event.seekBarValueChanged, position));
                showControls();
            }

            @Override
            public void onSnappedToAnnotation(Annotation annotation) {
                components.timeBar.showAnnotation(annotation);
            }

            @Override
            public void onGoToLive() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.liveBadgeButtonTap));
            }
        });
        components.restartControls.setOutput(new RestartControlsComponent.Output() {
            @Override
            public void onRestart() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.restartButtonTap));
            }

            @Override
            public void onPreviousPlaylistItemSelected(PlaylistItem item) {
                emit(ofItem(DorisViewEvent.Event.relatedVideoSelectedPrevious, item));
            }

            @Override
            public void onNextPlaylistItemSelected(PlaylistItem item, boolean autoplay) {
                emit(ofItem(autoplay ? DorisViewEvent.Event.relatedVideoSelectedAutoNext : DorisViewEvent.Event.relatedVideoSelectedNext, item));
            }
        });
        components.playlist.setOutput(new PlaylistComponent.Output() {
            @Override
            public void onInteraction() {
                // Only the first interaction outside the playlist state cancels the timer, enters
                // playlist and emits playlistShown; later interactions change nothing.
                if (stateManager.getState() != State.playlist) {
                    plugins.viewTimerManager.cancel();
                    stateManager.setState(State.playlist);
                    emit(DorisViewEvent.of(DorisViewEvent.Event.playlistShown));
                }
            }

            @Override
            public void onCollapsed() {
                // Also reached when onTap collapses the playlist. Controls and playlistHide follow
                // only if the playlist state was still current.
                if (stateManager.getState() == State.playlist) {
                    showControls();
                    emit(DorisViewEvent.of(DorisViewEvent.Event.playlistHide));
                }
            }

            @Override
            public void onSlide(float slideOffset, int direction) {
                plugins.appearanceManager.onPlaylistSlide(slideOffset, direction);
            }

            @Override
            public void onPlaylistItemSelected(PlaylistItem item) {
                emit(ofItem(DorisViewEvent.Event.relatedVideoSelected, item));
            }
        });
        components.error.setOutput(new IErrorOverlayComponent.Output() {
            @Override
            public void onRetry() {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.retryButtonTap);
                // The retry event carries the current source's metadata id. The state goes back to
                // preparing before the glue receives the event.
                event.details.id = sourceProperties.metadata.id;
                stateManager.setState(State.preparing);
                emit(event);
            }
        });
        components.delayedLoadControls.setOutput(new DelayedLoadControlsComponent.Output() {
            @Override
            public void onResume() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.resumeButtonTap));
            }

            @Override
            public void onRestart() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.restartButtonTap));
            }
        });
        components.topBar.setOutput(new TopBarComponent.Output() {
            @Override
            public void onShare() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.shareButtonTap));
            }

            @Override
            public void onExternalOverlay() {
                plugins.viewTimerManager.cancel();
                // The device orientation at the tap picks the landscape or the portrait overlay
                // state.
                stateManager.setState(ScreenUtils.isLandscape(context) ? State.externalLandscapeOverlay : State.externalOverlay);
                emit(DorisViewEvent.of(DorisViewEvent.Event.externalOverlayButtonTap));
            }
        });
        components.close.setOutput(new CloseButtonComponent.Output() {
            @Override
            public void onClose() {
                emit(DorisViewEvent.of(DorisViewEvent.Event.backButtonTap));
            }
        });
        components.screenControls.setOutput(new ScreenControlsComponent.Output() {
            @Override
            public void onSettings() {
                plugins.viewTimerManager.cancel();
                showSettings();
            }

            @Override
            public void onFullScreen(boolean enter) {
                emit(DorisViewEvent.of(enter ? DorisViewEvent.Event.fullScreenOnButtonTap : DorisViewEvent.Event.fullScreenOffButtonTap));
            }
        });
        components.nerdStats.setOutput(new INerdStatsComponent.Output() {
            @Override
            public void onClose() {
                // Clearing the flag stops onTick from showing the stats or requesting new ones.
                viewModel.visibilityViewModel.isNerdStatsEnabled = false;
                components.nerdStats.hide();
            }
        });
    }

    /**
     * Every view event, from any component, gesture or lifecycle call, goes to the glue through
     * here.
     */
    private void emit(DorisViewEvent event) {
        glue.onViewEvent(event);
    }

    /**
     * The three helpers create an event and fill a single detail: seekBy, position, or the item's
     * id and type.
     */
    private static DorisViewEvent seekBy(DorisViewEvent.Event e, long seekBy) {
        DorisViewEvent event = DorisViewEvent.of(e);
        event.details.seekBy = seekBy;
        return event;
    }

    private static DorisViewEvent atPosition(DorisViewEvent.Event e, long position) {
        DorisViewEvent event = DorisViewEvent.of(e);
        event.details.position = position;
        return event;
    }

    private static DorisViewEvent ofItem(DorisViewEvent.Event e, PlaylistItem item) {
        DorisViewEvent event = DorisViewEvent.of(e);
        event.details.id = item.getId();
        event.details.type = item.getType();
        return event;
    }

    /**
     * Controls shown while playing hide again after the timer's timeout.
     */
    private void showControls() {
        // While paused the timer is not restarted, so paused controls stay until something else
        // changes the state.
        stateManager.setState(State.controls);
        if (isPlaying) {
            plugins.viewTimerManager.restart();
        }
    }

    private void onControlsTimeout() {
        // The timeout hides the controls only if playback is still running and the state is still
        // controls; a move to playlist, settings or seeking meanwhile makes it do nothing.
        if (isPlaying && stateManager.getState() == State.controls) {
            stateManager.setState(State.uiHidden);
        }
    }

    /**
     * While nerd stats are on they show, and fresh stats are asked for every tick.
     */
    private void onTick() {
        // Nothing is shown or requested in picture-in-picture, even with nerd stats on.
        if (viewModel.visibilityViewModel.isNerdStatsEnabled && stateManager.getState() != State.pictureInPicture) {
            components.nerdStats.show();
            emit(DorisViewEvent.of(DorisViewEvent.Event.requestNerdStats));
        }
    }

    private void showSeek(long seekTimeMs, long deltaMs) {
        // The seek text shows the absolute target time, while the time bar moves by the relative
        // delta.
        components.controls.showSeekText(seekTimeMs);
        components.timeBar.updateRelativePosition(deltaMs);
    }

    private void endSeek(DorisViewEvent.Event event, long seekTimeMs) {
        components.controls.hideSeekText();
        // The value passed in is sent unchanged as seekBy.
        emit(seekBy(event, seekTimeMs));
        showControls();
    }

    /**
     * A main list of the settings; picking one opens the list of its choices, and a choice goes to
     * the player as a view event.
     */
    private void showSettings() {
        SettingsViewModel settings = viewModel.settingsViewModel;
        UiTranslationViewModel translation = viewModel.uiViewModel.translation;
        // Labels and actions are parallel lists: label i runs action i, so each add to one must be
        // matched by an add to the other in the same order. Without audio or subtitle choices,
        // index 0 is the playback rate and index 1 the quality.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (settings.areAudioTracksAvailable()) {
            labels.add(translation.string(StringId.audio) + ": " + settings.getSelectedAudioTrackDisplayName());
            actions.add(() -> chooseTrack(StringId.audio, settings.getAudioTracks(), DorisViewEvent.Event.audioTrackSelected));
        }
        if (settings.areSubtitlesAvailable()) {
            labels.add(translation.string(StringId.subtitles) + ": " + settings.getSelectedSubtitleTrackDisplayName());
            actions.add(() -> chooseTrack(StringId.subtitles, settings.getSubtitleTracks(), DorisViewEvent.Event.subtitleSelected));
        }
        // The speed is appended to the label followed by "x".
        labels.add(translation.string(StringId.playbackRate) + ": " + settings.getPlaybackSpeed() + "x");
        actions.add(() -> {
            String[] speeds = new String[PLAYBACK_SPEEDS.length];
            for (int i = 0; i < speeds.length; i++) {
                // A float becomes text through concatenation: 0.5f gives "0.5x" and 1f gives
                // "1.0x".
                speeds[i] = PLAYBACK_SPEEDS[i] + "x";
            }
            choose(StringId.playbackRate, speeds, i -> {
                settings.setPlaybackSpeed(PLAYBACK_SPEEDS[i]);
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.playbackRateChanged);
                event.details.playbackSpeed = PLAYBACK_SPEEDS[i];
                emit(event);
            });
        });
        PlaybackQuality quality = settings.getPlaybackQuality();
        // With no quality set, the label is the bare title with no value.
        labels.add(translation.string(StringId.playbackQuality) + (quality != null ? ": " + qualityLabel(quality) : ""));
        actions.add(() -> {
            // Every PlaybackQuality constant is offered in declaration order, so the chosen index
            // maps straight back to its constant.
            PlaybackQuality[] qualities = PlaybackQuality.values();
            String[] names = new String[qualities.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = qualityLabel(qualities[i]);
            }
            choose(StringId.playbackQuality, names, i -> {
                settings.setPlaybackQuality(qualities[i]);
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.playbackQualitySettingChanged);
                event.details.playbackQuality = qualities[i];
                emit(event);
            });
        });
        // The main dialog runs the chosen entry's action, and that opens a second dialog of
        // choices.
        choose(StringId.settings, labels.toArray(new String[0]), i -> actions.get(i).run());
    }

    private String qualityLabel(PlaybackQuality quality) {
        // LOW and AUTO have their own strings; any other value is labelled as high.
        StringId id = quality == PlaybackQuality.LOW ? StringId.qualityLow : quality == PlaybackQuality.AUTO ? StringId.qualityAuto : StringId.qualityHigh;
        return viewModel.uiViewModel.translation.string(id);
    }

    private void chooseTrack(StringId title, List<Track> tracks, DorisViewEvent.Event e) {
        String[] names = new String[tracks.size()];
        for (int i = 0; i < names.length; i++) {
            Track track = tracks.get(i);
            // The off entry keeps its own name; other tracks show the translated display name of
            // their language.
            names[i] = track.isOff() ? track.getName() : viewModel.uiViewModel.translation.getLangDisplayName(track.getName());
        }
        choose(title, names, i -> {
            DorisViewEvent event = DorisViewEvent.of(e);
            // The chosen Track object itself is sent, picked by the dialog index from the same
            // list used to build the names.
            event.details.selectedTrack = tracks.get(i);
            emit(event);
        });
    }

    /**
     * A plain list dialog; the index of the tapped row is passed to onChosen.
     */
    private void choose(StringId title, String[] items, Consumer<Integer> onChosen) {
        new AlertDialog.Builder(context)
                .setTitle(viewModel.uiViewModel.translation.string(title))
                .setItems(items, (dialog, which) -> onChosen.accept(which))
                .show();
    }

    // Gestures

    @Override
    public void onTap() {
        // Taps cycle hidden to controls to hidden. In the playlist state a tap collapses the
        // playlist, and onCollapsed then restores the controls. Other states ignore taps.
        State state = stateManager.getState();
        if (state == State.uiHidden) {
            showControls();
        } else if (state == State.controls) {
            plugins.viewTimerManager.cancel();
            stateManager.setState(State.uiHidden);
        } else if (state == State.playlist) {
            components.playlist.collapse();
        }
    }

    @Override
    public void onSeekStarted() {
        plugins.viewTimerManager.cancel();
        // Gesture seeks use fastSeeking rather than the scrubbing seeking state, so updatePosition
        // keeps moving the thumb.
        stateManager.setState(State.fastSeeking);
    }

    @Override
    public void onSeekTimeChanged(long absoluteSeekTimeMs, long seekIncrementMs) {
        showSeek(absoluteSeekTimeMs, seekIncrementMs);
    }

    @Override
    public void onSeekEnded(long absoluteSeekTimeMs) {
        // Every gesture seek is reported as seekTap, whatever its direction.
        endSeek(DorisViewEvent.Event.seekTap, absoluteSeekTimeMs);
    }

    @Override
    public void onPinchIn() {
        // Pinching in zooms the video out and pinching out zooms it in.
        playerView.zoomOut();
    }

    @Override
    public void onPinchOut() {
        playerView.zoomIn();
    }

    // DorisViewInput

    @Override
    public void openShutter() {
        // Hides the shutter view that covers the video surface.
        playerView.getShutterView().setVisibility(android.view.View.GONE);
    }

    @Override
    public void showLoading() {
        components.loading.show();
    }

    @Override
    public void hideLoading() {
        components.loading.hide();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onAdBreakStarted() {
        viewModel.visibilityViewModel.isAdPlaying = true;
        // The ad flag is set before the state event, so whatever reacts to adStarted already sees
        // it.
        stateManager.onStateChangingEvent(ViewStateManager.StateChangingEvent.adStarted);
    }

    @Override
    public void onAdBreakEnded() {
        viewModel.visibilityViewModel.isAdPlaying = false;
        stateManager.onStateChangingEvent(ViewStateManager.StateChangingEvent.adEnded);
    }

    @Override
    public void onAdMarkersChanged(long[] adStartTimesMs, boolean[] playedAdMarker) {
        components.timeBar.updateAdMarkers(adStartTimesMs, playedAdMarker);
    }

    @Override
    public void updateProgramInfo(ProgramInfo programInfo) {
        // Each field is copied into the metadata view model; ProgramInfo.EMPTY clears the title
        // and logo to null and the dates to 0.
        viewModel.metadataViewModel.title = programInfo.getTitle();
        viewModel.metadataViewModel.startDate = programInfo.getStartDate();
        viewModel.metadataViewModel.endDate = programInfo.getEndDate();
        viewModel.metadataViewModel.channelLogoUrl = programInfo.getChannelLogoUrl();
    }

    @Override
    public void showPreviewImage(Bitmap bitmap, long position) {
        components.timeBar.showPreview(bitmap, position);
    }

    @Override
    public void updateAspectRatio(float aspectRatio) {
        playerView.setAspectRatio(aspectRatio);
    }

    @Override
    public void showPlaying() {
        isPlaying = true;
        components.controls.showPlaying();
        // Controls are forced only from these states; a hidden UI, open playlist, seek or
        // picture-in-picture stays as it is. From controls, this restarts the timer, so the
        // controls hide after the timeout once playing.
        if (stateManager.getState().isOneOf(State.none, State.preparing, State.delayedLoad, State.restart, State.error, State.controls)) {
            showControls();
        }
    }

    /**
     * A source that resumes asks first whether to resume or to start again.
     */
    @Override
    public void showPrepared() {
        // The resume-or-restart overlay appears only if the source has a position to resume and
        // asks for the overlay; otherwise controls show at once.
        if (sourceProperties.hasToResume() && sourceProperties.source.shouldShowResumeOverlay) {
            stateManager.setState(State.delayedLoad);
        } else {
            showControls();
        }
    }

    @Override
    public void showError(String errorTitle, String errorDescription) {
        isPlaying = false;
        components.error.showError(errorTitle, errorDescription);
        stateManager.setState(State.error);
    }

    @Override
    public void showGenericError() {
        // Passes null title and description, leaving the error component to use its own defaults.
        showError(null, null);
    }

    @Override
    public void showPaused() {
        isPlaying = false;
        components.controls.showPaused();
        plugins.viewTimerManager.cancel();
        // A pause from a hidden, preparing or seeking UI brings the controls back. Because the
        // timer is cancelled, they stay until the user acts.
        if (stateManager.getState().isOneOf(State.uiHidden, State.preparing, State.seeking, State.fastSeeking)) {
            stateManager.setState(State.controls);
        }
    }

    @Override
    public void showRestart() {
        isPlaying = false;
        plugins.viewTimerManager.cancel();
        // Playback counts as stopped here, and the restart state replaces any other state.
        stateManager.setState(State.restart);
    }

    /**
     * Near the end of a live window the player counts as on the live edge; the thumb stays where
     * the user holds it while scrubbing.
     */
    @Override
    public void updatePosition(long contentPositionMs, long contentBufferedPositionMs, long contentDurationMs) {
        boolean isLive = viewModel.visibilityViewModel.videoType.isLive();
        // On the edge when the remaining time is within LIVE_BUFFER_MILLISECONDS. With a duration
        // of 600,000 and a position of 590,000, the gap is 10,000 ms. Non-live sources are never
        // on the edge.
        boolean isOnLiveEdge = isLive && contentDurationMs - contentPositionMs <= DorisTimeBarView.LIVE_BUFFER_MILLISECONDS;
        components.timeBar.setIsOnLiveEdge(isOnLiveEdge);
        // Go-to-live is enabled whenever the player is off the edge, so non-live sources also pass
        // true.
        components.controls.enableGoToLive(!isOnLiveEdge);
        // The buffer and duration are skipped as well while scrubbing; the next update after the
        // scrub catches up.
        if (stateManager.getState() != State.seeking) {
            components.timeBar.updatePosition(contentPositionMs, contentBufferedPositionMs, contentDurationMs);
        }
    }

    @Override
    public void updateTracks(List<Track> tracks) {
        // These tracks are what the settings dialog later lists for audio and subtitles.
        viewModel.settingsViewModel.setTracks(tracks);
    }

    @Override
    public void showCues(List<Cue> cues) {
        playerView.showCues(cues);
    }

    @Override
    public void updatePlaybackStats(PlaybackStats playbackStats) {
        components.nerdStats.updateStats(playbackStats);
    }

    @Override
    public void updatePictureInPictureMode(boolean isPip) {
        if (isPip) {
            // Leaving picture-in-picture always shows the controls, whatever state came before it.
            // Both directions emit an event after the state change.
            stateManager.setState(State.pictureInPicture);
        } else {
            showControls();
        }
        emit(DorisViewEvent.of(isPip ? DorisViewEvent.Event.enterPip : DorisViewEvent.Event.exitPip));
    }

    @Override
    public void onStart() {
        emit(DorisViewEvent.of(DorisViewEvent.Event.hostStarted));
    }

    @Override
    public void onStop() {
        emit(DorisViewEvent.of(DorisViewEvent.Event.hostStopped));
    }

    @Override
    public void onDestroy() {
        // The timer is stopped first, so no timeout or tick runs against a destroyed host after
        // hostDestroyed is sent.
        plugins.viewTimerManager.stop();
        emit(DorisViewEvent.of(DorisViewEvent.Event.hostDestroyed));
    }
}
