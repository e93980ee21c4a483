/*
 * Wraps the base Doris player so that, for sources whose Velnodex video type matches a session
 * playback mode, load() first creates an ad session and then loads the session's playback URL with
 * the Velnodex properties removed. An adapter listening on the ExoPlayer and an analytic observer
 * feed session and playhead data into a shared YoTimeManager, which maps seekbar time to stream
 * time for seeks, resumes, ad markers and the skip button. The player registers itself as the base
 * listener and relays events to the caller's output. It also drives an overlay view that shows the
 * ad controls and hides in picture-in-picture. Each load replaces the adapter, and session
 * callbacks tied to an older adapter shut their session down.
 */
package com.alletec.doris.ext.yossai;

import static com.alletec.doris.ext.yossai.ExoDorisYoSsaiUtil.msToS;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.endeavor.TimelineAdjuster;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.YoSsaiProperties;
import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.alletec.doris.internal.ResumePositionHandler;
import com.alletec.doris.pip.PictureInPictureController;
import com.alletec.doris.plugin.Plugin;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.EventListener;
import com.velnodex.admanagement.LinearCreative;
import com.velnodex.admanagement.Session;
import com.velnodex.admanagement.SessionDVRLive;
import com.velnodex.admanagement.SessionFactory;
import com.velnodex.admanagement.SessionLive;
import com.velnodex.admanagement.SessionVOD;

import java.util.List;

import okhttp3.Interceptor;

/**
 * Player that, for Velnodex sources, creates an ad session first and loads the session's playback
 * URL instead of the source URL. It also acts as its own Doris listener, so events pass through
 * here before reaching the caller's output.
 */
public class ExoDorisYoSsaiPlayer extends ExoDoris implements DorisPlayerOutput,
        PictureInPictureController.EventListener {

    private static final String TAG = ExoDorisYoSsaiPlayer.class.getSimpleName();

    private final PictureInPictureController pipController;
    private final YoSsaiEventObserver yoObserver;
    private final YoSsaiAdOverlayView adOverlayView;
    private final YoSsaiAdLabels adLabels;
    private final YoTimeManager yoTimeManager;

    /**
     * Caller's listener; it gets events only when this class forwards them from onPlayerEvent,
     * onAdEvent or dispatchPlayerEvent.
     */
    private DorisPlayerOutput output;
    private Source source;
    /**
     * Kept so the deferred load, made after the session is ready, uses the same flag as the load()
     * call.
     */
    private boolean resetPosition;
    /**
     * Set on every load from the source's video type; NONE means the source loads without a
     * session.
     */
    private Session.PlaybackMode playbackMode;
    /**
     * Adapter of the current load; session callbacks compare against it by identity to tell
     * whether their session is stale.
     */
    private YoSsaiPlayerAdapter yoAdapter;
    /**
     * Last session accepted by a callback; the learn-more button reads it and releaseVelnodex
     * shuts it down.
     */
    private Session yoSession;
    /**
     * False from the start of each load until onFirstTimeline; while false in a Velnodex mode,
     * resuming is deferred.
     */
    private boolean timelineReady;


    public ExoDorisYoSsaiPlayer(Context context, boolean isPlayWhenReady, String userAgent, int loadBufferMs, long httpTimeoutMs,
                         long fastForwardIncrementMs, long rewindIncrementMs, boolean enableManifestScte35, PlaybackQuality playbackQuality,
                         List<Plugin> plugins, SurfaceView surfaceView, DefaultTrackSelector.Parameters trackSelectorParameters,
                         RenderersFactory renderersFactory, Clock clock, Interceptor networkInterceptor, TracksPolicy tracksPolicy,
                         AdViewProvider adViewProvider, YoSsaiAdLabels adLabels) {
        super(context, isPlayWhenReady, userAgent, loadBufferMs, httpTimeoutMs, fastForwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, playbackQuality, plugins, surfaceView, trackSelectorParameters,
                renderersFactory, clock, networkInterceptor, tracksPolicy);

        // Must be assigned before addAdOverlay, which passes this field to the overlay view.
        this.adLabels = adLabels;
        adOverlayView = addAdOverlay(adViewProvider.getAdViewGroup());
        // Built before the observer, which takes both the time manager and the overlay.
        yoTimeManager = new YoTimeManager(this);
        yoObserver = new YoSsaiEventObserver(this.adHandler, this.adOverlayView, this.yoTimeManager);

        pipController = PictureInPictureController.getInstance();
        pipController.addEventListener(this);
        // The base version is called because the override here only stores the caller's output;
        // this makes the base player send its events to this object.
        super.setDorisListener(this);
    }

    public YoSsaiEventObserver getYoObserver() {
        return yoObserver;
    }

    /**
     * Installs the adjuster on the timeline converter and reports TIMELINE_ADJUSTER_CHANGED to the
     * caller on the main thread; off that thread the event is posted through the overlay view,
     * which runs it on the UI thread.
     */
    public void dispatchPlayerEvent(TimelineAdjuster timelineAdjuster) {
        this.timelineConverter.setTimelineAdjuster(timelineAdjuster);
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TIMELINE_ADJUSTER_CHANGED);
        event.details.timelineAdjuster = timelineAdjuster;
        if (ExoDorisYoSsaiUtil.isInMainLooper()) {
            output.onPlayerEvent(event);
        } else {
            adOverlayView.post(() -> output.onPlayerEvent(event));
        }
    }

    @Override
    public void load(final Source source, final boolean resetPosition) {
        // Reset so that a resume waits for the first timeline of this load.
        this.timelineReady = false;

        // Sets source, resetPosition and playbackMode, which the branches below read.
        onLoadSource(source, resetPosition);

        // NONE means the source has no Velnodex properties or an unmatched video type; such sources
        // load directly.
        if (playbackMode != Session.PlaybackMode.NONE) {
            initialiseVelnodex();
        } else {
            if (yoAdapter != null) {
                // After a Velnodex source, its session, breaks and adapter go before the plain
                // source loads.
                yoTimeManager.setup(source.getContentType(), playbackMode);
                releaseVelnodex();
                getExoPlayer().removeListener(yoAdapter);
                yoAdapter = null;
            }
            super.load(source, resetPosition);
        }
    }

    @Override
    public void setDorisListener(DorisPlayerOutput dorisPlayerOutput) {
        // A null listener is replaced by DUMMY_PLAYER_OUTPUT, so forwarding still has a target
        // after null is passed.
        this.output = dorisPlayerOutput != null ? dorisPlayerOutput : DUMMY_PLAYER_OUTPUT;
    }

    @Override
    public void play() {
        super.play();
        // The time manager is told only after the base player has resumed.
        yoTimeManager.onPlayerResumed();
    }

    @Override
    public void pause() {
        super.pause();
        yoTimeManager.onPlayerPaused();
    }

    @Override
    public void seekTo(long playerPositionMs) {
        // TIME_UNSET skips the range check and the time mapping and goes straight to the
        // ExoPlayer.
        if (playerPositionMs == C.TIME_UNSET) {
            getExoPlayer().seekTo(playerPositionMs);
            return;
        }
        // With a duration of 60000 ms, -1 or 60001 is dropped while 0 and 60000 pass; the new
        // exception adds the caller's stack trace to the log.
        if (playerPositionMs < 0 || playerPositionMs > getDuration()) {
            Log.d(TAG, String.format("Manually seek ignore, invalid position %.3f, %s", msToS(playerPositionMs),
                    yoTimeManager.getTimelineString()), new RuntimeException());
            return;
        }

        Log.d(TAG, String.format("Manually seek processing, position %.3f, %s", msToS(playerPositionMs),
                yoTimeManager.getTimelineString()), new RuntimeException());

        // Seekbar time is mapped to Velnodex stream time, then the time manager may move the
        // target, for example to snap to an ad break. The result is turned into the player
        // position to seek to.
        long yoPositionMs = yoTimeManager.scaleSeekbarToYoTimeMs(playerPositionMs);
        long adjustedYoPositionMs = yoTimeManager.onPlayerSeekTo(C.TIME_UNSET, yoPositionMs);

        // The ExoPlayer seeks within the current media item, then the time manager learns that a
        // seek without snapping finished at the adjusted stream time.
        long actualPositionMs = yoTimeManager.getSeekPositionMs(adjustedYoPositionMs);
        getExoPlayer().seekTo(getExoPlayer().getCurrentMediaItemIndex(), actualPositionMs);
        yoTimeManager.onPlayerDidSeek(false, adjustedYoPositionMs);

        Log.d(TAG, String.format("Manually seek done, position %.3f, yoTime %.3f, actual %.3f, seekTo %.3f, %s",
                msToS(playerPositionMs), msToS(yoPositionMs), msToS(adjustedYoPositionMs), msToS(actualPositionMs), yoTimeManager.getTimelineString()));
    }

    @Override
    public long scaleResumePositionToTimelineMs(long playerPositionMs) {
        // Plain sources use the base mapping unchanged.
        if (playbackMode == Session.PlaybackMode.NONE) {
            return super.scaleResumePositionToTimelineMs(playerPositionMs);
        }
        // RESUME_PENDING tells the resume logic to retry later: the timeline is not built yet, or an
        // ad is playing.
        if (!timelineReady || getExoPlayer().isPlayingAd()) {
            return ResumePositionHandler.RESUME_PENDING;
        }
        // When the time manager updates its timeline dynamically, the base mapping is used as for
        // plain sources.
        if (yoTimeManager.isDynamicUpdate()) {
            return super.scaleResumePositionToTimelineMs(playerPositionMs);
        }

        Log.d(TAG, String.format("Resume processing, position %.3f, %s",
                msToS(playerPositionMs), yoTimeManager.getTimelineString()));

        long yoPositionMs = yoTimeManager.scaleSeekbarToYoTimeMs(playerPositionMs);
        // Same mapping as seekTo, but the position goes back to the resume logic instead of being
        // sought here; the time manager is still told the seek happened.
        long adjustedYoPositionMs = yoTimeManager.onPlayerSeekTo(-1L, yoPositionMs);

        long actualPositionMs = yoTimeManager.getSeekPositionMs(adjustedYoPositionMs);
        yoTimeManager.onPlayerDidSeek(false, adjustedYoPositionMs);

        Log.d(TAG, String.format("Resume done, position %.3f, yoTime %.3f, actual %.3f, seekTo %.3f, %s",
                msToS(playerPositionMs), msToS(yoPositionMs), msToS(adjustedYoPositionMs), msToS(actualPositionMs), yoTimeManager.getTimelineString()));

        return actualPositionMs;
    }

    public void onFirstTimeline() {
        // The flag is set before the resume handler is called, so its retry no longer gets
        // RESUME_PENDING because of a missing timeline.
        timelineReady = true;
        resumeHandler.maybeSeekToResume();
    }

    @Override
    public void release() {
        // Velnodex teardown runs before super.release(), while the base player is still intact.
        yoTimeManager.release();
        pipController.removeEventListener(this);
        releaseVelnodex();
        // A session callback still to come sees no adapter of its own and is dropped.
        yoAdapter = null;
        super.release();
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        // The caller sees each event before the ad markers and the time manager react to it.
        output.onPlayerEvent(event);

        // On each position change, the observer gets a playhead tick and the ad break markers are
        // refreshed on the ad handler under the session id. Unless the timeline updates
        // dynamically, the time manager also tracks the new position.
        if (event.event == DorisPlayerEvent.Event.POSITION_CHANGED) {
            yoObserver.onPlayheadUpdate();
            DorisAdEvent.AdMarkers adMarkers = yoTimeManager.getCurrentAdMarkers();
            if (adMarkers != null) {
                adHandler.setExtraAdGroupMarkers(yoTimeManager.getSessionId(), DorisAdEvent.AdType.YO_SSAI, adMarkers.adGroupTimesMs, adMarkers.playedAdGroups);
            }
            if (!yoTimeManager.isDynamicUpdate()) {
                yoTimeManager.onPositionChanged(event.details.currentPosition);
            }
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        output.onAdEvent(event);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // The overlay is hidden in picture-in-picture; on leaving, it returns only if still
        // enabled, so a break ended by skipping stays hidden.
        if (isInPictureInPictureMode) {
            adOverlayView.hide();
        } else if (adOverlayView.isOverlayEnabled()) {
            adOverlayView.show();
        }
    }

    /**
     * Creates the overlay with the configured labels, adds it to the provider's group, constrained
     * to all four edges of that group, and wires the two buttons.
     */
    private YoSsaiAdOverlayView addAdOverlay(ViewGroup adOverlayGroup) {
        YoSsaiAdOverlayView adOverlayView = new YoSsaiAdOverlayView(adOverlayGroup, adLabels);
        adOverlayView.setId(R.id.doris_yossai_ad_overlay);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.startToStart = adOverlayGroup.getId();
        layoutParams.endToEnd = adOverlayGroup.getId();
        layoutParams.topToTop = adOverlayGroup.getId();
        layoutParams.bottomToBottom = adOverlayGroup.getId();
        adOverlayGroup.addView(adOverlayView, layoutParams);

        adOverlayView.setLearnMoreClickListener(v -> {
            // yoSession is read once into a local so the null checks and the use see the same
            // session.
            Session session = yoSession;
            Advert currentAd = session == null ? null : session.getCurrentAdvert();
            LinearCreative linearCreative = currentAd == null ? null : currentAd.getLinearCreative();
            String learnMoreUrl = linearCreative == null ? null : linearCreative.getClickThroughUrl();
            // If any step of the chain is null, nothing happens; otherwise the creative records
            // the click-through, AD_CLICKED is sent and then the URL opens.
            if (learnMoreUrl != null) {
                linearCreative.onClickThrough();
                DorisAdEvent event = yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_CLICKED, null);
                Log.d(TAG, "Advert clicked, " + event.details.adId);
                adOverlayView.openClickThroughUrl(learnMoreUrl);
            }
        });

        adOverlayView.setSkipClickListener(v -> {
            long positionMs = yoTimeManager.getCurrentPositionMs();
            YoTimeManager.YoTimeFragment currentFragment = yoTimeManager.getCurrentFragment(positionMs);

            // The fragment that starts where the current ad ends shows whether another ad follows;
            // for example, an ad at [10000, 25000] followed by content at 25000 is the last ad of
            // its break.
            YoTimeManager.YoTimeFragment afterFragment = yoTimeManager.getCurrentFragment(currentFragment.endTimeMs);
            boolean isLastAdOfBreak = !afterFragment.isAd;

            // For the last ad, a pending snap seek from the time manager wins; without one, the
            // target is the current ad's end, 25000 in the example, which is the next ad's start
            // or the content after the break.
            long seekPositionMs = isLastAdOfBreak ? yoTimeManager.getPendingSnapSeekMs() : C.TIME_UNSET;
            boolean needSnap = seekPositionMs != C.TIME_UNSET;
            if (!needSnap) {
                seekPositionMs = currentFragment.endTimeMs;
            }
            if (isLastAdOfBreak) {
                // Ending the break marks it inactive in the session and disables the overlay, so
                // leaving picture-in-picture does not bring it back.
                yoObserver.inactiveCurrentBreak(yoSession);
                adOverlayView.setOverlayEnabled(false);
                adOverlayView.hide();
            }
            // seekPositionMs is in Velnodex time; it is converted before seeking.
            getExoPlayer().seekTo(yoTimeManager.getSeekPositionMs(seekPositionMs));

            DorisAdEvent event = yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_SKIPPED, null);
            Log.d(TAG, String.format("Advert skipped, %s, playhead %.3f, %s, ad [%.3f, %.3f], seekTo %.3f",
                    event.details.adId, msToS(positionMs), yoTimeManager.getTimelineString(),
                    msToS(currentFragment.startTimeMs), msToS(currentFragment.endTimeMs), msToS(seekPositionMs)));
            // needSnap tells the time manager whether this seek carried out the pending snap.
            yoTimeManager.onPlayerDidSeek(needSnap, seekPositionMs);
        });

        return adOverlayView;
    }

    private void onLoadSource(final Source source, final boolean resetPosition) {
        this.source = source;
        this.resetPosition = resetPosition;

        // Reset on every load and changed only when the video type's name equals a PlaybackMode
        // name, ignoring case; missing properties, a missing video type or an unmatched name leave
        // NONE.
        this.playbackMode = Session.PlaybackMode.NONE;
        if (source.getYoSsaiProperties() == null) {
            return;
        }
        YoSsaiProperties.YoVideoType videoType = source.getYoSsaiProperties().getYoVideoType();

        String yoType = videoType == null ? "" : videoType.name();
        for (Session.PlaybackMode mode : Session.PlaybackMode.values()) {
            if (mode.name().equalsIgnoreCase(yoType)) {
                playbackMode = mode;
                return;
            }
        }
    }

    private void initialisePlayer(String playbackUrl, YoSsaiPlayerAdapter yoSessionAdapter) {
        Log.i(TAG, "Initialise Video Player, playback url: " + playbackUrl);
        // The adapter listens to the ExoPlayer before the base load of the session's URL starts.
        getExoPlayer().addListener(yoSessionAdapter);
        // Velnodex properties are cleared so the rebuilt source does not go through Velnodex a
        // second time.
        super.load(new SourceBuilder(source).setYoSsaiProperties(null).setUrl(playbackUrl).build(), resetPosition);
    }

    private void initialiseVelnodex() {
        // Proxied initialisation is used only for non-VOD modes whose properties ask for it; the
        // playback URL then comes straight from the factory instead of the session callback.
        boolean proxiedInit = playbackMode != Session.PlaybackMode.VOD &&
                source.getYoSsaiProperties() != null && source.getYoSsaiProperties().isUseProxiedInitialisation();

        // The old session is shut down and its adapter detached before the new one is made; LIVE
        // gets the live adapter, while VOD and DVRLIVE get the base one.
        yoTimeManager.setup(source.getContentType(), playbackMode);
        releaseVelnodex();
        if (yoAdapter != null) {
            getExoPlayer().removeListener(yoAdapter);
        }
        yoAdapter = playbackMode == Session.PlaybackMode.LIVE ? new YoSsaiPlayerAdapterLive(yoTimeManager) : new YoSsaiPlayerAdapter(true, yoTimeManager);
        getExoPlayer().addListener(yoAdapter);
        Session.SessionProperties.setDebugFlags(11);
        Session.SessionProperties sessionProperties = new Session.SessionProperties();
        sessionProperties.setUserAgent(userAgent);

        // The adapter of this load tells its session from that of an earlier load or a release,
        // which is shut down unused.
        final YoSsaiPlayerAdapter adapter = yoAdapter;
        EventListener<Session> handler = event -> {
            Session session = event.getPayload();
            if (adapter != yoAdapter) {
                session.shutdown();
                return;
            }
            // Stored in every state, failures included, so releaseVelnodex can shut the session
            // down later.
            yoSession = session;

            switch (session.getSessionState()) {
                case INITIALISED: {
                    Log.i(TAG, "Initialised Velnodex Session, " + playbackMode + ", " + ExoDorisYoSsaiUtil.toString(source.getContentType()));
                    // The adapter and observer get the session before playback starts in the
                    // non-proxied path.
                    adapter.setupAdapter(session);
                    yoObserver.setupObserver(session);
                    session.addAnalyticObserver(yoObserver);
                    if (!proxiedInit) {
                        // The callback may run off the main thread; loading is posted to the main
                        // thread through the overlay view, unless a load or release came first.
                        adOverlayView.post(() -> {
                            if (adapter == yoAdapter) {
                                initialisePlayer(session.getPlaybackUrl(), adapter);
                            }
                        });
                    }
                    break;
                }
                // In the non-proxied path, nothing is loaded for this state or for the failure
                // state below; both only log.
                case NO_ANALYTICS: {
                    Log.i(TAG, "No analytics session created, result code: " + session.getResultCode());
                    break;
                }
                default: {
                    Log.e(TAG, "Failed to initialise analytics session, result code: " + session.getResultCode());
                }
            }
        };
        // The ad parameters held in the properties are appended to the source URL.
        String manifestUrl = source.getYoSsaiProperties().appendAdManifestParams(source.getUrl());
        Log.i(TAG, "Initialise Velnodex Session, manifest url: " + manifestUrl);

        if (proxiedInit) {
            // Playback starts at once with the returned URL; the session callback arrives later
            // and then only sets up the adapter and observer.
            String playbackUrl = SessionFactory.create(manifestUrl, playbackMode, sessionProperties, handler);
            initialisePlayer(playbackUrl, yoAdapter);

        } else if (playbackMode == Session.PlaybackMode.VOD) {
            SessionVOD.create(manifestUrl, sessionProperties, handler);

        }  else if (playbackMode == Session.PlaybackMode.DVRLIVE) {
            SessionDVRLive.create(manifestUrl, sessionProperties, handler);

        } else {
            // Covers LIVE and any other mode not matched above.
            SessionLive.create(manifestUrl, sessionProperties, handler);
        }
    }

    /**
     * Detaches the observer first, stops the adapter's playhead updates, then shuts the session
     * down; safe to call when no session exists.
     */
    private void releaseVelnodex() {
        yoObserver.setupObserver(null);
        if (yoAdapter != null) {
            yoAdapter.setupAdapter(null);
        }
        if (yoSession != null) {
            yoSession.shutdown();
            yoSession = null;
        }
    }
}
