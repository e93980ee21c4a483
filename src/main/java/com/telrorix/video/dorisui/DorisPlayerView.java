/*
 * Hosts a Doris player inside a React Native view and relays its view, player, ad and TVX events
 * to JavaScript through the event emitter. init builds the view model and player view. An
 * audio-only source starts and binds AudioService, and the player is only created once that
 * service connects. Other sources set up the TVX manager when the overlay config carries a TVX
 * bundle, then create the player at once. initializeDoris assembles the Source and plugin list and
 * loads it, host lifecycle callbacks forward start, stop and destroy to the player and TVX
 * manager, and every command method does nothing until a player exists.
 */
package com.telrorix.video.dorisui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.tvxray.TvxManager;
import com.telrorix.tvxray.common.ITvxManager;
import com.telrorix.util.DateUtils;
import com.telrorix.util.LanguageUtils;
import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.RNDiceVideoEventEmitter;
import com.telrorix.video.TrackPreferenceStorage;
import com.telrorix.video.ads.AdTagParametersHelper;
import com.telrorix.video.ads.RNImaDaiSource;
import com.telrorix.video.beacon.entity.BeaconError;
import com.telrorix.video.dorisui.chromecast.ViewChromecastManagerImpl;
import com.telrorix.video.dorisui.overlay.OverlayViewFactoryImpl;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.overlay.tvxray.TvxOverlayView;
import com.telrorix.video.dorisui.plugin.AdParameterPlugin;
import com.telrorix.video.dorisui.plugin.BeaconPlugin;
import com.telrorix.video.dorisui.plugin.JsProgressPlugin;
import com.telrorix.video.dorisui.plugin.RequestHighlightUrlPlugin;
import com.telrorix.video.dorisui.realm.RealmConfig;
import com.alletec.doris.custom.ui.Doris;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewBuilder;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.DorisCoordinatorLayout;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.ImaDaiPropertiesBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.Track;
import com.alletec.doris.ext.audioonly.AudioService;
import com.alletec.doris.pip.PictureInPictureController;
import com.alletec.doris.plugin.Plugin;
import com.facebook.react.bridge.LifecycleEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DorisPlayerView extends DorisCoordinatorLayout implements LifecycleEventListener, DorisOutput, BeaconPlugin.BeaconListener, ITvxManager.Callback {
    private static final String TAG = DorisPlayerView.class.getName();
    /**
     * The only channel back to JavaScript; it is also handed to the progress, ad parameter and
     * highlight URL plugins.
     */
    private final RNDiceVideoEventEmitter eventEmitter;
    private final RNGoogleCastContext castContext;
    private final RequestHighlightUrlPlugin playbackUrlPlugin;
    private final RNDiceAppContext context;

    /**
     * Random per view instance; the same value goes to the Mux properties and the BeaconPlugin, so
     * both report under one identifier.
     */
    @NonNull
    private final UUID uuid;

    /**
     * One shared instance: this view updates its PiP and background flags, and JsProgressPlugin
     * reads it.
     */
    private final JsViewType jsViewType;
    private final TvxManager tvxManager;

    /**
     * Null before init, after clearPlayerView and between requestNextSource and the next init, so
     * every public entry point checks it.
     */
    private Doris doris;
    private PlayerView playerView;
    private MainViewModel viewModel;
    private RealmConfig realmConfig;
    private SourceProperties props;
    /**
     * Set by serviceConnection and passed to DorisFactory; it stays null for sources that are not
     * audio-only.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService, so unBindAudioService only unbinds a connection that was
     * actually bound.
     */
    private boolean isAudioServiceBound;
    /**
     * The current DAI source, or null for any other source; commandReplaceAdTagParameters uses it
     * both as a gate and as the baseline for comparison.
     */
    private RNImaDaiSource imaDaiSrc;

    public DorisPlayerView(RNDiceAppContext context, RNDiceVideoEventEmitter eventEmitter) {
        super(context);
        this.context = context;
        this.eventEmitter = eventEmitter;
        this.uuid = UUID.randomUUID();
        this.castContext = RNGoogleCastContext.getInstance();
        this.jsViewType = new JsViewType();
        this.playbackUrlPlugin = new RequestHighlightUrlPlugin(eventEmitter);
        this.tvxManager = new TvxManager();
    }

    /**
     * Keeps the emitter's view id in step with this view's id, so emitted events are addressed to
     * this view.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        eventEmitter.setViewId(id);
    }

    /**
     * Only the TVX manager is told about orientation; the player view is not.
     */
    public void updateFullScreen(boolean isLandscape) {
        tvxManager.setOrientation(isLandscape);
    }

    /**
     * Calls made before a player exists are dropped, not queued.
     */
    public void updateProgramInfo(@NonNull ProgramInfo programInfo) {
        if (doris == null) {
            return;
        }
        doris.viewController.updateProgramInfo(programInfo);
    }

    public void updateHighlightUrl(String url) {
        playbackUrlPlugin.onHighlightUrlReady(url);
    }

    /**
     * Can be called again to switch content. An existing player view is torn down first; after
     * requestNextSource, playerView is already null, so this teardown is skipped.
     */
    public void init(@NonNull SourceProperties props,
                     @Nullable OverlayConfig config,
                     @NonNull RealmConfig realmConfig) {
        if (playerView != null) {
            clearPlayerView();
        }
        this.props = props;
        this.realmConfig = realmConfig;
        PictureInPictureController.getInstance().setEnabled(realmConfig.isPictureInPictureEnabled());
        TrackPreferenceStorage.getInstance(getContext()).setEnabled(realmConfig.shouldSaveSubtitleSelection());

        // The view model must be assigned before createPlayerView, because that method reads
        // this.viewModel.
        this.viewModel = DorisPlayerViewModelFactory.createViewModel(context, props, config);
        this.playerView = createPlayerView(config);

        // Audio-only sources defer initializeDoris to onServiceConnected, so DorisFactory receives
        // a live AudioService. The foreground service is started only when it is not already
        // running. TVX is never set up on this path.
        if (viewModel.visibilityViewModel.isAudioOnly) {
            Intent intent = new Intent(context, AudioService.class);
            if (!AudioService.isServiceRunning(context)) {
                Util.startForegroundService(context, intent);
            }
            // If the bind fails, the flag stays false, no player is created from here, and
            // unBindAudioService later skips unbinding.
            this.isAudioServiceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Without a TVX bundle the manager is never initialised, yet the lifecycle methods
            // still call onResume, onPause and onDestroy on it.
            Bundle tvxConfig = OverlayConfig.getTvxConfig(config);
            if (tvxConfig != null) {
                tvxManager.init(getContext(), tvxConfig);
                tvxManager.setCallback(this);
            }
            initializeDoris(this.props, viewModel);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.AudioServiceBinder audioServiceBinder = (AudioService.AudioServiceBinder) service;
            audioService = audioServiceBinder.getService();
            // Runs on each reconnection too, so a service restart replaces the Doris instance with
            // a fresh one from the stored props and view model.
            if (doris != null) {
                doris.onDestroy();
            }
            initializeDoris(props, viewModel);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; the player is neither destroyed nor rebuilt here.
            audioService = null;
        }
    };

    /**
     * Reads the fields realmConfig, playerView, uuid and audioService, so init must have set
     * playerView first. It replaces the doris field with the newly created instance.
     */
    private void initializeDoris(SourceProperties props, MainViewModel viewModel) {
        SourceBuilder sourceBuilder = new SourceBuilder();

        // Reset on every build, so a DAI source left over from earlier content does not carry over
        // to a non-DAI reload.
        imaDaiSrc = null;
        // DAI takes precedence over CSAI; when both are present, the CSAI properties are ignored.
        if (props.source.imaDai != null) {
            imaDaiSrc = new RNImaDaiSource(props.source.imaDai);
            AdTagParameters adTagParameters = AdTagParametersHelper.createAdTagParameters(getContext(), imaDaiSrc.getAdTagParametersMap());
            // Appends the view's current pixel size to the custom params; for example, a 1920 by
            // 1080 view adds "&pw=1920&ph=1080". Android reports 0 for both if the view has not
            // been laid out yet.
            adTagParameters.setCustParams(adTagParameters.getCustParams() + "&pw=" + getWidth() + "&ph=" + getHeight());
            sourceBuilder.setImaDaiProperties(new ImaDaiPropertiesBuilder()
                    .setAssetKey(imaDaiSrc.getAssetKey())
                    .setContentSourceId(imaDaiSrc.getContentSourceId())
                    .setVideoId(imaDaiSrc.getVideoId())
                    .setAuthToken(imaDaiSrc.getAuthToken())
                    .setLanguage(imaDaiSrc.getLanguage())
                    .setAdTagParameters(adTagParameters)
                    .setAdTagParametersValidFrom((long) imaDaiSrc.getStartDate())
                    .setAdTagParametersValidUntil((long) imaDaiSrc.getEndDate())
                    .build());
        } else if (props.source.imaCsai != null) {
            sourceBuilder.setImaCsaiProperties(props.source.imaCsai);
        }

        // The Mux properties take this view's uuid and the player view's surface, so the player
        // view must already exist.
        sourceBuilder.setId(props.metadata.id)
                .setUrl(props.source.url)
                .setMimeType(props.source.mimeType)
                .setYoSsaiProperties(props.source.yossai)
                .setShouldPlayOffline(props.source.shouldPlayOffline)
                .setDrmParams(props.source.actionToken)
                .setMuxProperties(props.source.mux, uuid.toString(), props.source.playbackQuality, playerView.getSurfaceView())
                .setAudioThumbnailUrl(viewModel.metadataViewModel.thumbnailUrl)
                .setAudioTitle(viewModel.metadataViewModel.title)
                .setResumePosition(props.source.resumePosition)
                .setPreviewBIFUrl(props.metadata.previewUrl)
                .setLimitedSeekRange(props.source.limitedSeekRange)
                .setExtension(props.metadata.extension);

        // Without a subtitle list, no text tracks are set on the source.
        if (props.source.subtitles != null) {
            sourceBuilder.setTextTracks(props.source.subtitles.toArray(new TextTrack[0]));
        }

        Source source = sourceBuilder.build();

        // The progress plugin is always added. The beacon plugin is added only when the source has
        // beacon config, and it reports failures to onBeaconError. The ad parameter plugin is
        // added only for DAI.
        List<Plugin> plugins = new ArrayList<>();
        plugins.add(new JsProgressPlugin(eventEmitter, realmConfig, jsViewType));

        if (props.source.beacon != null) {
            plugins.add(new BeaconPlugin(context, props.source.isLive, props.metadata.id, this.uuid, props.source.beacon, this));
        }
        if (imaDaiSrc != null) {
            plugins.add(new AdParameterPlugin(eventEmitter, imaDaiSrc));
        }

        doris = DorisFactory.create(context.getCurrentActivity(), props, playerView, viewModel, plugins, audioService, this);
        doris.load(source);
    }

    /**
     * Maps player UI actions to JavaScript events; any event not listed is only logged.
     */
    @Override
    public void onViewEvent(@NonNull DorisViewEvent event) {
        Log.d(TAG, "onViewEvent: " + event);
        switch (event.event) {
            case playButtonTap:
                eventEmitter.videoPaused(false);
                break;
            case pauseButtonTap:
                eventEmitter.videoPaused(true);
                break;
            // Every playlist and retry action goes through requestNextSource, which destroys the
            // current player before asking JavaScript for the next source.
            case relatedVideoSelected:
                requestNextSource(event, JsEventType.RequestSource.playlistClick);
                break;
            case relatedVideoSelectedPrevious:
                requestNextSource(event, JsEventType.RequestSource.playlistPrevious);
                break;
            case relatedVideoSelectedNext:
                requestNextSource(event, JsEventType.RequestSource.playlistNext);
                break;
            case relatedVideoSelectedAutoNext:
                requestNextSource(event, JsEventType.RequestSource.playlistAutoplayNext);
                break;
            case retryButtonTap:
                requestNextSource(event, JsEventType.RequestSource.retryButton);
                break;
            case backButtonTap:
                eventEmitter.backPressed();
                break;
            case fullScreenOnButtonTap:
                eventEmitter.fullScreenPressed(true);
                break;
            case fullScreenOffButtonTap:
                eventEmitter.fullScreenPressed(false);
                break;
            // A selected track with no language is stored as "none".
            case subtitleSelected:
                Track track = event.details.selectedTrack;
                @NonNull String language = track.getLanguage() == null ? "none" : track.getLanguage();
                TrackPreferenceStorage.getInstance(getContext()).storePreferredSubtitleLanguage(language);
                break;
            // These flags feed JsProgressPlugin through the shared jsViewType.
            case enterPip:
                jsViewType.setPipActive(true);
                break;
            case exitPip:
                jsViewType.setPipActive(false);
                break;
            case playlistShown:
                eventEmitter.playlistEvent(JsEventType.Playlist.playlistShown);
                break;
            case playlistHide:
                eventEmitter.playlistEvent(JsEventType.Playlist.playlistHide);
                break;
            case liveBadgeButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.liveBadge);
                break;
            case forwardLiveButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.liveForwardButton);
                break;
            case forwardButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.forwardButton);
                break;
            case rewindButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.rewindButton);
                break;
            // A negative seekBy counts as rewind, and zero or positive as forward; for example,
            // -10 gives rewindTap and 10 gives forwardTap.
            case seekTap:
                eventEmitter.seekEvent(event.details.seekBy < 0 ? JsEventType.Seek.rewindTap : JsEventType.Seek.forwardTap);
                break;
            case seekBarValueChanged:
                eventEmitter.seekEvent(JsEventType.Seek.seekbarDrag);
                break;
            case playbackQualitySettingChanged:
                PlaybackQuality playbackQuality = event.details.playbackQuality;
                eventEmitter.playbackQualityChanged(playbackQuality);
                break;
            case shareButtonTap:
                eventEmitter.sharePressed();
                break;
        }
    }

    /**
     * Forwards state, track and error changes. Playback start also attaches the TVX overlay, on
     * every STARTED_PLAYING event.
     */
    @Override
    public void onPlayerEvent(@NonNull DorisPlayerEvent event) {
        Log.d(TAG, "onPlayerEvent: " + event);
        switch (event.event) {
            case STATE_CHANGED:
                DorisPlayerEvent.State state = event.details.state;
                switch (state) {
                    case STARTED_PLAYING:
                        eventEmitter.videoStart();
                        startTvxOverlay();
                        break;
                    case ENDED:
                        eventEmitter.videoEnded();
                        break;
                }
                break;
            case TRACK_INFO_CHANGED:
                // A null track list ends the method without emitting either language.
                if (event.details.tracks == null) {
                    return;
                }
                String audioLanguage = null;
                String subtitleLanguage = null;

                // Only selected tracks count. If several selected tracks share a kind, the last
                // one wins; a kind with no selected track is reported as null.
                for (Track track : event.details.tracks) {
                    if (!track.isSelected()) {
                        continue;
                    }
                    String language = LanguageUtils.toISO3Language(track.getLanguage());

                    if (track.isAudio()) {
                        audioLanguage = language;
                    } else if (track.isSubtitle()) {
                        subtitleLanguage = language;
                    }
                }

                eventEmitter.audioTrackChanged(audioLanguage);
                eventEmitter.subtitleTrackChanged(subtitleLanguage);
                break;
            case ERROR:
                Exception error = event.details.error;
                // Errors with a null exception are neither logged nor emitted.
                if (error != null) {
                    Log.e(TAG, "Playback exception", error);
                    eventEmitter.error("Playback exception", error);
                }
                break;
        }
    }

    @Override
    public void onAdEvent(@NonNull DorisAdEvent event) {
        Log.d(TAG, "onAdEvent: " + event);
        switch (event.event) {
            case AD_BREAK_STARTED:
                eventEmitter.adBreakStarted();
                break;
            case AD_BREAK_ENDED:
                eventEmitter.adBreakEnded();
                break;
            case AD_PAUSED:
                eventEmitter.adPaused();
                break;
            case AD_RESUMED:
                eventEmitter.adResumed();
                break;
            // Only DAI requests ask JavaScript for parameters, passing the position from the
            // event; requests for other ad types are dropped.
            case REQUIRE_AD_TAG_PARAMETERS:
                if (event.details.adType == DorisAdEvent.AdType.IMA_DAI) {
                    eventEmitter.requireAdParameters(event.details.positionMs, true);
                }
                break;
            case ERROR:
                // CSAI errors, both VOD and live, are kept from JavaScript; every other ad error
                // is emitted, even one whose exception is null.
                boolean isCsai = event.details.adType == DorisAdEvent.AdType.IMA_CSAI || event.details.adType == DorisAdEvent.AdType.IMA_CSAI_LIVE;
                if (!isCsai) {
                    Exception error = event.details.error;
                    eventEmitter.error("Ad exception", error);
                }
                break;
        }
    }

    /**
     * Called by BeaconPlugin through its listener. It stops playback and shows the error title and
     * message in the player UI, translated with the view model's translation.
     */
    @Override
    public void onBeaconError(@NonNull BeaconError beaconError) {
        doris.player.stop();
        BeaconError.Info info = beaconError.getInfo(viewModel.uiViewModel.translation);
        doris.viewController.showError(info.title, info.message);
    }

    @NonNull
    private PlayerView createPlayerView(@Nullable OverlayConfig overlayConfig) {
        // When no activity is attached, a null factory is passed to DorisViewBuilder.
        OverlayViewFactoryImpl overlayViewFactory = context.getCurrentActivity() != null ? new OverlayViewFactoryImpl(context.getCurrentActivity(), overlayConfig, tvxManager) : null;
        ViewChromecastManagerImpl viewChromecastManager = new ViewChromecastManagerImpl(getContext(), castContext);
        return DorisViewBuilder.build(this, overlayViewFactory, viewChromecastManager, this.viewModel);
    }

    /**
     * The lifecycle listener is registered only while the view is attached to a window.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        context.addLifecycleEventListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching pauses playback but does not release the player; release happens in
        // onHostDestroy, onDropViewInstance or clearPlayerView.
        super.onDetachedFromWindow();
        context.removeLifecycleEventListener(this);
        if (doris != null) {
            doris.player.pause();
        }
    }

    @Override
    public void onHostResume() {
        // The backgrounded flag is updated before the player is restarted, so the progress plugin
        // sees the foreground state.
        jsViewType.setAppBackgrounded(false);
        if (doris != null) {
            doris.onStart();
        }
        tvxManager.onResume();
    }

    @Override
    public void onHostPause() {
        jsViewType.setAppBackgrounded(true);
        if (doris != null) {
            doris.onStop();
        }
        tvxManager.onPause();
    }

    /**
     * Releases the player, the audio binding and the TVX manager, clearing its callback so TVX
     * events no longer reach this view.
     */
    @Override
    public void onHostDestroy() {
        if (doris != null) {
            doris.onDestroy();
        }
        unBindAudioService();
        tvxManager.setCallback(null);
        tvxManager.onDestroy();
    }

    /**
     * Performs the same teardown as onHostDestroy, for when the view itself is discarded while the
     * host lives on.
     */
    public void onDropViewInstance() {
        if (doris != null) {
            doris.onDestroy();
        }
        tvxManager.onDestroy();
        tvxManager.setCallback(null);
        unBindAudioService();
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, so the
     * flag guards it and is cleared, which makes repeated calls harmless.
     */
    private void unBindAudioService() {
        if (isAudioServiceBound) {
            context.unbindService(serviceConnection);
            isAudioServiceBound = false;
        }
    }

    /**
     * The old player is cleared before JavaScript is asked for the next source, so it stops before
     * the replacement arrives through init. The event's id and type tell JavaScript what to load.
     */
    private void requestNextSource(@NonNull DorisViewEvent event, @NonNull JsEventType.RequestSource requestAction) {
        clearPlayerView();
        eventEmitter.requestPlayNextSource(event.details.id, event.details.type, requestAction);
    }

    /**
     * Tears down in this order: TVX manager, then the player, then the surface is hidden and every
     * child view removed. It expects a player view built by init, because it dereferences
     * playerView.
     */
    private void clearPlayerView() {
        tvxManager.onDestroy();
        if (doris != null) {
            doris.onDestroy();
            doris = null;
        }
        playerView.getSurfaceView().setVisibility(GONE);
        this.removeAllViews();
        playerView = null;
    }

    /**
     * Does nothing when the overlay has no TVX content view; otherwise it binds TVX to the current
     * activity and player.
     */
    private void startTvxOverlay() {
        TvxOverlayView tvxView = getTvxOverlayView();
        if (tvxView == null) {
            return;
        }

        tvxManager.attachPlayer(context.getCurrentActivity(), tvxView.getTvxView(), doris.player);
    }

    /**
     * Returns the first TvxOverlayView among the overlay's content views, or null if there is no
     * overlay or no such view.
     */
    @Nullable
    private TvxOverlayView getTvxOverlayView() {
        BaseOverlay overlay = playerView.getOverlayView();
        if (overlay == null) {
            return null;
        }

        for (IOverlayContentView overlayContentView : overlay.getContentViews()) {
            if (overlayContentView instanceof TvxOverlayView) {
                return (TvxOverlayView) overlayContentView;
            }
        }

        return null;
    }

    @Override
    public void onTvxFullScreenPressed(boolean isLandscape) {
        // The flag is inverted: when TVX reports landscape (true), JavaScript receives
        // fullScreenPressed(false), and the reverse.
        eventEmitter.fullScreenPressed(!isLandscape);
    }

    @Override
    public void onTvxClosePressed() {
        eventEmitter.backPressed();
    }

    @Override
    public void onTvxRequestHighlight(String id) {
        // Requested as a LIVE item; the plugin receives tvxManager::switchToHighlight as the
        // callback for the resulting URL.
        playbackUrlPlugin.requestHighlightUrl(id, "LIVE", tvxManager::switchToHighlight);
    }

    @Override
    public void onTvxRequestMatch(String guid) {
        // Builds a synthetic relatedVideoSelected event carrying the match guid with type LIVE, so
        // it follows the same path as a playlist pick but is tagged as coming from tvxray.
        DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.relatedVideoSelected);
        event.details.id = guid;
        event.details.type = "LIVE";
        requestNextSource(event, JsEventType.RequestSource.tvxray);
    }

    public void commandSeekToNow() {
        if (this.doris == null) {
            return;
        }

        // Jumps to the player's default position.
        doris.player.seekToDefaultPosition();
    }

    /**
     * Converts an absolute timestamp into a position inside the current window.
     */
    public void commandSeekToTimestamp(String timestamp) {
        if (this.doris == null) {
            return;
        }

        long parsedTimestamp = DateUtils.parseTimestamp(getContext(), timestamp);
        // parseTimestamp returns -1 when it cannot parse the string; the command is then ignored.
        if (parsedTimestamp == -1L) {
            return;
        }

        long windowStartTime = doris.player.getWindowStartTime();
        if (windowStartTime == C.TIME_UNSET) {
            return;
        }

        // For example, a window start of 1000000 and a timestamp of 1060000 give a position of
        // 60000. That is applied only if it does not exceed the duration; a timestamp equal to the
        // window start gives 0 and is also rejected.
        long seekPosition = parsedTimestamp - windowStartTime;
        if (seekPosition <= 0 || seekPosition > doris.player.getDuration()) {
            // disallow seeking before the start of shifted window
            return;
        }

        doris.player.seekTo(seekPosition);
    }

    public void commandSeekToPosition(long positionMillis) {
        if (doris == null) {
            return;
        }

        // No range check here, unlike commandSeekToTimestamp; the value goes straight to the
        // player.
        doris.player.seekTo(positionMillis);
    }

    public void commandLimitSeekableRange(@Nullable LimitedSeekRange range) {
        if (doris == null) {
            return;
        }

        // A null range is passed straight through to the player.
        doris.player.limitSeekRange(range);
    }

    public void commandReplaceAdTagParameters(@Nullable Map<String, Object> jsAdTagParameters) {
        // imaDaiSrc is only set for DAI sources, so any other source ignores the command.
        if (doris == null || imaDaiSrc == null || jsAdTagParameters == null) {
            return;
        }

        RNImaDaiSource newSource = new RNImaDaiSource(jsAdTagParameters);
        // Same validity window means the parameters are treated as unchanged and nothing is
        // replaced.
        if (imaDaiSrc.getStartDate() == newSource.getStartDate() && imaDaiSrc.getEndDate() == newSource.getEndDate()) {
            return;
        }
        // The new dates are compared against the stored source above; the new parameters are then
        // built with the same pw and ph suffix that initializeDoris uses.
        Map<String, Object> adTagParametersMap = newSource.getAdTagParametersMap();
        long validFrom = (long) newSource.getStartDate();
        long validTo = (long) newSource.getEndDate();
        AdTagParameters adTagParameters = AdTagParametersHelper.createAdTagParameters(getContext(), adTagParametersMap);
        adTagParameters.setCustParams(adTagParameters.getCustParams() + "&pw=" + getWidth() + "&ph=" + getHeight());
        // The stored source is updated before the player, so the next replacement is compared
        // against this validity window.
        imaDaiSrc.replaceAdTagParameters(adTagParametersMap, validFrom, validTo);
        doris.player.replaceAdTagParameters(adTagParameters, validFrom, validTo);
    }
}
