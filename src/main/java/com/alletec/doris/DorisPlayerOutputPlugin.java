/*
 * Turns media3 player and analytics callbacks into DorisPlayerEvent objects sent to a
 * DorisPlayerOutput and into calls on a list of plugins. It also forwards timeline, error, load,
 * track-selection and DRM callbacks to handlers held on the ExoDoris player. onPreparing arms two
 * flags, so the next tracks change emits PREPARED and the next switch to playing emits
 * STARTED_PLAYING. While playing, a Handler reposts emitPosition every 1000 ms; leaving the
 * playing state or release cancels it. Each tracks change rebuilds a shared list of audio and text
 * tracks that the audio-format callback later reads to apply subtitle policy.
 */
package com.alletec.doris;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.util.DorisExceptionUtil;
import com.alletec.doris.util.TrackUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DorisPlayerOutputPlugin implements Player.Listener, AnalyticsListener {

    private final ExoDoris player;
    /**
     * Never null once the constructor has run, because the setter swaps a null for
     * ExoDoris.DUMMY_PLAYER_OUTPUT.
     */
    private DorisPlayerOutput output;
    private final List<Plugin> plugins;
    /**
     * Audio and text tracks from the latest onTracksChanged, in group order and with duplicates
     * dropped; onAudioInputFormatChanged searches and selects from this list.
     */
    private final List<Track> allTracks;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * position ticks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whatever tick is pending.
     */
    private final Runnable positionRunnable = this::emitPosition;
    private boolean isPlayingFirstTime;
    private boolean isPreparing;

    public DorisPlayerOutputPlugin(ExoDoris player, DorisPlayerOutput output, List<Plugin> plugins) {
        this.player = player;
        // A null plugin list becomes empty, so the plugin loops need no null check.
        this.plugins = (plugins == null) ? new ArrayList<>() : plugins;
        allTracks = new ArrayList<>();
        setDorisPlayerOutput(output);
    }

    public void setDorisPlayerOutput(DorisPlayerOutput output) {
        this.output = (output == null) ? ExoDoris.DUMMY_PLAYER_OUTPUT : output;
    }

    /**
     * Arms the one-shot PREPARED and STARTED_PLAYING events for the next preparation.
     */
    public void onPreparing() {
        isPreparing = true;
        isPlayingFirstTime = true;
    }

    /**
     * Clears isPreparing so a late tracks change does not emit PREPARED after release.
     */
    public void onRelease() {
        isPreparing = false;
        stopEmittingPosition();
        for (Plugin entry : plugins) { entry.released(); }
    }

    @Override
    public void onRenderedFirstFrame() {
        output.onPlayerEvent(DorisPlayerEvent.of(DorisPlayerEvent.Event.RENDERED_FIRST_FRAME));
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
        DorisPlayerEvent e;
        e = DorisPlayerEvent.of(DorisPlayerEvent.Event.CUE_CHANGED);
        e.details.cues = cueGroup.cues;
        output.onPlayerEvent(e);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        // Defaults to 1 when either dimension is zero; otherwise width times pixel ratio over
        // height, e.g. 1920 by 1080 with ratio 1 gives about 1.78.
        float aspectRatio = 1f;
        if(videoSize.height != 0 && videoSize.width!=0) {
            aspectRatio = ((videoSize.width*videoSize.pixelWidthHeightRatio)/videoSize.height);
        }
        DorisPlayerEvent e = DorisPlayerEvent.of(DorisPlayerEvent.Event.ASPECT_RATIO_CHANGED);
        e.details.aspectRatio = aspectRatio;
        output.onPlayerEvent(e);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The resume handler sees every state. Only READY emits a position, and emitPosition then
        // schedules its own next tick.
        player.resumeHandler.onPlaybackStateChanged(playbackState);
        if (playbackState != Player.STATE_READY) {
            return;
        }
        emitPosition();
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        // PREPARED and videoLoaded fire once per onPreparing, on the first tracks change after it.
        if(isPreparing) {
            DorisPlayerEvent state = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PREPARED);
            output.onPlayerEvent(state);
            for (Plugin entry : plugins) {
                entry.videoLoaded(player.getCurrentVideoType());
            }
            isPreparing = false;
        }

        Track track;
        boolean isSelected;
        int trackType;

        // A LinkedHashSet drops tracks that compare equal and keeps the order of the groups.
        Set<Track> trackSet = new LinkedHashSet<>();

        for (Tracks.Group group : tracks.getGroups()) {
            trackType = group.getType();
            if (trackType != C.TRACK_TYPE_TEXT && trackType != C.TRACK_TYPE_AUDIO) { continue; }
            isSelected = group.isSelected();
            TrackGroup trackGroup = group.getMediaTrackGroup();
            // The first format of a group supplies the language for the whole group.
            Format format = trackGroup.getFormat(0);
            String trackName = TrackUtils.getTrackName(trackGroup, trackType);
            track = new Track(trackType, trackName, format.language, isSelected);
            trackSet.add(track);
        }

        allTracks.clear();
        allTracks.addAll(trackSet);

        // The output gets this list; it stays the full list unless the policy check below replaces
        // it.
        List<Track> filteredTracks = new ArrayList<>(allTracks);

        ExoDorisTrackSelector trackSelector = player.getTrackSelector();
        if(trackSelector != null) {
            TracksPolicy.TrackPolicy policy = getTrackPolicy(trackSelector, tracks);
            boolean isSubtitleFound = false;
            if (policy != null) {
                // When the selected audio language has a policy whose subtitle exists among the
                // tracks, text tracks are left out of the list reported to the output.
                Track subtitleTrack = TrackUtils.findMatchingTrack(allTracks, C.TRACK_TYPE_TEXT, policy.getSubtitle());
                if(subtitleTrack != null) {
                    filteredTracks = TrackUtils.removeTracks(allTracks, C.TRACK_TYPE_TEXT);
                    isSubtitleFound = true;
                }
            }
            // subtitles stay enabled only when the policy has no matching subtitle track
            trackSelector.getTrackPolicyHandler().enableSubtitle(!isSubtitleFound);
        }

        DorisPlayerEvent trackEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.TRACK_INFO_CHANGED);
        trackEvent.details.tracks = filteredTracks;
        output.onPlayerEvent(trackEvent);
    }

    @Override
    public void onAudioInputFormatChanged(
            @NonNull EventTime eventTime,
            @NonNull Format format,
            @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
        ExoDorisTrackSelector trackSelector = player.getTrackSelector();
        if(trackSelector != null) {
            // The policy is looked up by the language of the new audio format; no policy or no
            // matching subtitle track means nothing to do.
            TracksPolicy.TrackPolicy policy = trackSelector.getTrackPolicyHandler().getTrackPolicyForAudio(format.language);
            if(policy == null) { return; }

            Track matchingTrack = TrackUtils.findMatchingTrack(allTracks, C.TRACK_TYPE_TEXT, policy.getSubtitle());
            if(matchingTrack == null) { return; }
            Track selectedTrack = TrackUtils.findSelectedTrack(allTracks, C.TRACK_TYPE_TEXT);
            // The track selection is changed only when no text track is selected or the selected
            // one does not match the policy, so a correct selection is not redone.
            if (selectedTrack == null || !TrackUtils.isMatching(selectedTrack, policy.getSubtitle())) {
                trackSelector.selectTrack(TrackUtils.selectTrack(allTracks, matchingTrack));
            }
        }
    }

    @Nullable
    private TracksPolicy.TrackPolicy getTrackPolicy(@Nullable ExoDorisTrackSelector trackSelector, @NonNull Tracks tracks) {
        if (trackSelector == null) { return null; }
        Format audioFormat = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                TrackGroup trackGroup = group.getMediaTrackGroup();
                audioFormat = trackGroup.getFormat(0);
            }
        }
        if (audioFormat == null) { return null; }
        return trackSelector.getTrackPolicyHandler().getTrackPolicyForAudio(audioFormat.language);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // UNKNOWN stays the event for states the switch does not handle, such as IDLE.
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.UNKNOWN);
        if (isPlaying) {
            if (isPlayingFirstTime) {
                DorisPlayerEvent startPlayingEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.STARTED_PLAYING);
                output.onPlayerEvent(startPlayingEvent);
                isPlayingFirstTime = false;
            }

            event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PLAYING);

            // startEmittingPosition replaces any pending tick, so repeated playing callbacks keep
            // a single chain of ticks.
            for (Plugin entry : plugins) { entry.playing(); }
            startEmittingPosition();
        } else {
            // For the not-playing case, the current playback state decides whether this is an end,
            // a pause or buffering.
            switch (player.getPlaybackState()) {
                case Player.STATE_ENDED: {
                    event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.ENDED);
                    for (Plugin entry : plugins) { entry.videoEnded(); }
                    break;
                }
                case Player.STATE_READY: {
                    event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PAUSED);
                    for (Plugin entry : plugins) { entry.paused(); }
                    // Emits one final position on pause. The stop below then cancels the tick that
                    // emitPosition scheduled.
                    emitPosition();
                    break;
                }
                case Player.STATE_BUFFERING: {
                    event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.BUFFERING);
                }
            }
            // Every not-playing case ends here, so position ticks stop on end, pause or buffering.
            stopEmittingPosition();
        }
        output.onPlayerEvent(event);
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        // Each handler gets the new timeline; the resume seek is retried on every timeline change.
        player.adHandler.onTimelineChanged(timeline);
        player.timelineConverter.onTimelineChanged(timeline);
        player.resumeHandler.maybeSeekToResume();
        player.manifestScte35Handler.onTimelineChanged(timeline);
        player.multiKeyTracksHandler.onTimelineChanged(timeline);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        player.resumeHandler.onPositionDiscontinuity(reason);
    }

    private void startEmittingPosition() {
        // Clearing first keeps at most one tick pending.
        stopEmittingPosition();
        if (player == null) { return; }
        handler.post(positionRunnable);
    }

    private void stopEmittingPosition() {
        handler.removeCallbacks(positionRunnable);
    }

    private void emitPosition() {
        // Cancels any pending tick first, so a direct call from a state change or pause does not
        // start a second chain of ticks.
        stopEmittingPosition();
        if (player == null) { return; }

        long position = player.getExoPlayer().getCurrentPosition();

        // scale position
        long scaledPosition = player.timelineConverter.scaleTimelineToSeekbarMs(position);
        long bufferedPosition = player.getBufferedPosition();
        long duration = player.getDuration();
        // Stays -1 for content that is not live; for live, the position is offset by the window
        // start, e.g. 5,000 ms into a window starting at 1,000,000 ms gives 1,005,000.
        long currentTimeMs = -1;

        if(player.getCurrentVideoType().isLive()) {
            currentTimeMs = position + player.getWindowStartTimeInTimeline(); // in milliseconds
        }

        // The output gets the scaled position, while plugins below also get the live wall time.
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.POSITION_CHANGED);
        event.details.currentPosition = scaledPosition;
        event.details.bufferedPosition = bufferedPosition;
        event.details.duration = duration;
        output.onPlayerEvent(event);

        for (Plugin entry : plugins) {
            entry.currentPlaybackTimeChanged(currentTimeMs, scaledPosition, bufferedPosition, duration);
        }

        // pause when the timeline converter asks for it
        if (player.timelineConverter.onProgressUpdate(scaledPosition, duration)) {
            player.pause();
        }

        // Reposts itself every 1000 ms until stopEmittingPosition removes it.
        handler.postDelayed(positionRunnable, 1000);
    }


    @Override
    public void onPlayerError(@NonNull PlaybackException exception) {
        // The error handler sees every error, while the output sees only those that are not
        // behind-live-window errors.
        player.errorHandler.onPlayerError(exception);

        if (DorisExceptionUtil.isBehindLiveWindow(exception)) {
            // move player back inside live window
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.ERROR);
        event.details.error = exception;
        output.onPlayerEvent(event);
    }

    @Override
    public void onTrackSelectionParametersChanged(@NonNull EventTime eventTime, @NonNull TrackSelectionParameters trackSelectionParameters) {
        player.multiKeyTracksHandler.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    @Override
    public void onLoadCompleted(
            @NonNull EventTime eventTime,
            @NonNull LoadEventInfo loadEventInfo,
            @NonNull MediaLoadData mediaLoadData) {
        player.errorHandler.onLoadCompleted(loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(
            @NonNull EventTime eventTime,
            @NonNull LoadEventInfo loadEventInfo,
            @NonNull MediaLoadData mediaLoadData,
            @NonNull IOException error,
            boolean wasCanceled) {
        player.errorHandler.onLoadError(loadEventInfo, mediaLoadData, error);
    }

    @Override
    public void onDrmSessionManagerError(@NonNull EventTime eventTime, @NonNull Exception error) {
        // Unlike load errors, which only reach the error handler, DRM session errors are also
        // reported to the output.
        player.errorHandler.onDrmSessionManagerError(error);

        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.ERROR);
        event.details.error = error;
        output.onPlayerEvent(event);
    }

    // Not an AnalyticsListener callback: stock media3 reports no DRM key statuses.
    public final void onDrmKeyStatusChange(
            @NonNull EventTime eventTime,
            @NonNull String status,
            @NonNull String message,
            @NonNull List<UUID> uuidList1,
            @NonNull List<UUID> uuidList2) {
        // Only the status, message and first UUID list are forwarded; the event time and second
        // list are not used.
        player.multiKeyTracksHandler.onDrmKeyStatusChange(status, message, uuidList1);
    }
}
