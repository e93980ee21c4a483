package com.alletec.doris.ext.yossai.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.endeavor.TimelineAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.yossai.ExoDorisYoSsaiPlayer;
import com.alletec.doris.ext.yossai.ExoDorisYoSsaiUtil;
import com.velnodex.admanagement.PlaybackEventHandler;
import com.velnodex.admanagement.Session;

import java.util.Locale;

/**
 * Maps the three times of a Velnodex stream: Yo time (the session's playhead, the stream's period
 * time), timeline time (the player's window position) and seekbar time, which leaves the stitched
 * ads of a VOD stream out. Holds the session's linear breaks as an {@link AdPlaybackState}, and the
 * seek policy: a seek over an unplayed break lands on its start, and playback snaps back to the
 * seek target once that break ends.
 */
public class YoTimeManager {

    /**
     * A stretch of Yo time that is one ad, or content.
     */
    public static class YoTimeFragment {
        public final long startTimeMs;
        public final long endTimeMs;
        public final boolean isAd;

        YoTimeFragment(long startTimeMs, long endTimeMs, boolean isAd) {
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.isAd = isAd;
        }
    }

    private final ExoDorisYoSsaiPlayer player;
    private final YoSessionHandler sessionHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Timeline.Window window = new Timeline.Window();
    // Seekbar time of a VOD stream: the timeline without its ads; a position inside an ad shows as
    // the position of its break.
    private final TimelineAdjuster adjuster = new TimelineAdjuster() {
        @Override
        public long scaleTimelineToSeekbarMs(long timelineMs) {
            long adsMs = 0;
            AdPlaybackState state = adPlaybackState;
            for (int i = 0; state != null && i < state.adGroupCount; i++) {
                long startMs = Util.usToMs(state.getAdGroup(i).timeUs), endMs = startMs + groupDurationMs(state, i);
                if (timelineMs < startMs) break;
                if (timelineMs < endMs) return startMs - adsMs;
                adsMs += endMs - startMs;
            }
            return timelineMs - adsMs;
        }

        @Override
        public long scaleSeekbarToTimelineMs(long seekbarMs) {
            // Inverse of the mapping above, with the same breaks: seekbar 10000 gives timeline
            // 10000, the first break's start. Seekbar 20000 gives 50000, and seekbar 80000 gives
            // 130000.
            long adsMs = 0;
            AdPlaybackState state = adPlaybackState;
            // A position at a break's marker lands on the start of that break.
            for (int i = 0; state != null && i < state.adGroupCount && Util.usToMs(state.getAdGroup(i).timeUs) - adsMs < seekbarMs; i++) {
                adsMs += groupDurationMs(state, i);
            }
            return seekbarMs + adsMs;
        }
    };

    private int contentType;
    private Session.PlaybackMode playbackMode = Session.PlaybackMode.NONE;
    @Nullable
    private volatile AdPlaybackState adPlaybackState;
    @Nullable
    private Session session;
    /**
     * C.TIME_UNSET means no snap seek is pending.
     */
    private long pendingSnapSeekMs = C.TIME_UNSET;
    private boolean markersChanged;
    private long markersOffsetMs;
    /**
     * onFirstTimeline fires once per setup.
     */
    private boolean firstTimeline;

    public YoTimeManager(ExoDorisYoSsaiPlayer player) {
        this.player = player;
        sessionHandler = new YoSessionHandler(this);
    }

    public void setup(int contentType, Session.PlaybackMode playbackMode) {
        this.contentType = contentType;
        this.playbackMode = playbackMode;
        session = null;
        pendingSnapSeekMs = C.TIME_UNSET;
        firstTimeline = false;
        sessionHandler.reset();
        player.dispatchPlayerEvent(null);
    }

    public void release() {
        // Also drops a snap seek that was posted and has not run yet.
        handler.removeCallbacksAndMessages(null);
        session = null;
        sessionHandler.reset();
    }

    public void onPlayerResumed() {
        report(PlaybackEventHandler.PlayerEvent.RESUME);
    }

    public void onPlayerPaused() {
        report(PlaybackEventHandler.PlayerEvent.PAUSE);
    }

    private void report(PlaybackEventHandler.PlayerEvent event) {
        if (session != null) session.onPlayerEvent(event, getCurrentPositionMs());
    }

    /**
     * Session given, or null when it is released. The first call with a session and a player
     * timeline unblocks the resume position.
     */
    public void setupWithSession(long positionMs, @Nullable Session session) {
        this.session = session;
        sessionHandler.setupWithSession(positionMs, session);
        onTimelineChanged();
    }

    public void updateWithSession(Session session) {
        sessionHandler.updateWithSession(session);
    }

    /**
     * Called by the session adapter on each player timeline change.
     */
    public void onTimelineChanged() {
        // Needs a session and a first window that is no placeholder.
        if (firstTimeline || session == null) return;
        Timeline timeline = getPlayer().getCurrentTimeline();
        if (!timeline.isEmpty() && !timeline.getWindow(0, window).isPlaceholder) {
            firstTimeline = true;
            player.onFirstTimeline();
        }
    }

    /**
     * Called by the session adapter when playback ends, so the observer can end a post-roll that the
     * session left open.
     */
    public void onPlaybackEnded() {
        player.getYoObserver().onPlaybackEnded();
    }

    /**
     * Position updates of a VOD stream; the breaks are checked against the session now and then.
     */
    public void onPositionChanged(long seekbarPositionMs) {
        // The seekbar position is turned into Yo time first.
        if (session != null) sessionHandler.setupWithSession(scaleSeekbarToYoTimeMs(seekbarPositionMs), session);
    }

    /**
     * @param fromYoMs where the seek starts, C.TIME_UNSET for the current position
     * @return where to seek: the start of the last unplayed break between the two positions, or the
     * target. A target past that break's end is kept as the pending snap seek.
     */
    public long onPlayerSeekTo(long fromYoMs, long toYoMs) {
        long from = fromYoMs == C.TIME_UNSET ? getCurrentPositionMs() : fromYoMs;
        pendingSnapSeekMs = C.TIME_UNSET;
        AdPlaybackState state = adPlaybackState;
        // Walks from the last break back, so of several unplayed breaks crossed, the one nearest
        // the target wins. Breaks at 10000 and 100000 (20000 long), both unplayed: a seek from 0
        // to 200000 lands on 100000, and 200000 is kept as the snap target. A seek to 110000 lands
        // on 100000 with no snap. A backward seek never lands on a break.
        for (int i = state == null ? -1 : state.adGroupCount - 1; i >= 0; i--) {
            AdPlaybackState.AdGroup group = state.getAdGroup(i);
            long startMs = Util.usToMs(group.timeUs);
            // A break exactly at the starting position, or a group with no ads, is not landed on.
            if (startMs > from && startMs <= toYoMs && group.count > 0 && group.hasUnplayedAds()) {
                if (toYoMs >= startMs + groupDurationMs(state, i)) pendingSnapSeekMs = toYoMs;
                return startMs;
            }
        }
        return toYoMs;
    }

    /**
     * @param needSnap whether this seek carried out the pending snap seek, which is then done
     */
    public void onPlayerDidSeek(boolean needSnap, long yoPositionMs) {
        if (needSnap) pendingSnapSeekMs = C.TIME_UNSET;
        long endMs = getWindowEndTimeMs();
        // Seek-to-end applies only to a non-live stream with a known duration.
        player.getYoObserver().setIsSeekToEnd(!isDynamicUpdate() && endMs != C.TIME_UNSET && yoPositionMs >= endMs);
    }

    /**
     * At the end of a break the pending snap seek, if any, is carried out.
     */
    public void onAdvertBreakEnd() {
        long targetMs = pendingSnapSeekMs;
        if (targetMs == C.TIME_UNSET) return;
        // Posted so the seek runs after the break-end handling returns. It is dropped if a newer
        // seek changed or cleared the target meanwhile.
        handler.post(() -> {
            if (pendingSnapSeekMs != targetMs) return;
            getPlayer().seekTo(getSeekPositionMs(targetMs));
            onPlayerDidSeek(true, targetMs);
        });
    }

    public long getPendingSnapSeekMs() {
        return pendingSnapSeekMs;
    }

    /**
     * Live streams change as they play; their breaks and seekbar follow the window.
     */
    public boolean isDynamicUpdate() {
        return playbackMode == Session.PlaybackMode.LIVE || playbackMode == Session.PlaybackMode.DVRLIVE;
    }

    public Session.PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    public long scaleSeekbarToYoTimeMs(long seekbarMs) {
        // Live seekbar time is timeline time; for VOD the ads are added back in.
        return scaleTimelineToYoTimeMs(isDynamicUpdate() ? seekbarMs : adjuster.scaleSeekbarToTimelineMs(seekbarMs));
    }

    public long scaleTimelineToYoTimeMs(long timelineMs) {
        // Example: with the window 60000 into its period, timeline 5000 is Yo time 65000.
        return timelineMs + getWindowOffsetMs();
    }

    /**
     * @return the player position of a Yo time
     */
    public long getSeekPositionMs(long yoMs) {
        return yoMs - getWindowOffsetMs();
    }

    public long getCurrentPositionMs() {
        return scaleTimelineToYoTimeMs(getPlayer().getCurrentPosition());
    }

    public long getWindowEndTimeMs() {
        long durationMs = getPlayer().getDuration();
        return durationMs == C.TIME_UNSET ? C.TIME_UNSET : scaleTimelineToYoTimeMs(durationMs);
    }

    /**
     * The ad, or the content between breaks, at a Yo time; null while there are no breaks.
     */
    @Nullable
    public YoTimeFragment getCurrentFragment(long yoMs) {
        AdPlaybackState state = adPlaybackState;
        if (state == null) return null;
        long contentStartMs = 0;
        for (int i = 0; i < state.adGroupCount; i++) {
            AdPlaybackState.AdGroup group = state.getAdGroup(i);
            long adStartMs = Util.usToMs(group.timeUs);
            // Ads of a group follow each other. A group at 10000 with ads of 15000 and 15000 gives
            // ads 10000–25000 and 25000–40000; time 5000 lies in content 0–10000.
            if (yoMs < adStartMs) return new YoTimeFragment(contentStartMs, adStartMs, false);
            for (int j = 0; j < group.durationsUs.length; j++) {
                long adEndMs = adStartMs + Util.usToMs(group.durationsUs[j]);
                if (yoMs < adEndMs) return new YoTimeFragment(adStartMs, adEndMs, true);
                adStartMs = adEndMs;
            }
            contentStartMs = adStartMs;
        }
        long endMs = getWindowEndTimeMs();
        // Past the window end, or with an unknown end, the last content runs to Long.MAX_VALUE.
        return new YoTimeFragment(contentStartMs, endMs == C.TIME_UNSET || endMs <= yoMs ? Long.MAX_VALUE : endMs, false);
    }

    /**
     * The break markers in seekbar time, when they changed since the last call (or a live window
     * moved); null otherwise.
     */
    @Nullable
    public DorisAdEvent.AdMarkers getCurrentAdMarkers() {
        long offsetMs = getWindowOffsetMs();
        // A moving live window recomputes the markers even when the breaks did not change.
        if (!markersChanged && !(isDynamicUpdate() && offsetMs != markersOffsetMs)) return null;
        markersChanged = false;
        markersOffsetMs = offsetMs;
        AdPlaybackState state = adPlaybackState;
        int count = state == null ? 0 : state.adGroupCount;
        long[] timesMs = new long[count];
        boolean[] played = new boolean[count];
        for (int i = 0; i < count; i++) {
            long yoMs = Util.usToMs(state.getAdGroup(i).timeUs);
            // Live markers are player positions; VOD markers leave out the earlier breaks.
            timesMs[i] = isDynamicUpdate() ? getSeekPositionMs(yoMs) : adjuster.scaleTimelineToSeekbarMs(yoMs);
            // A group with no ads counts as unplayed.
            played[i] = state.getAdGroup(i).count > 0 && !state.getAdGroup(i).hasUnplayedAds();
        }
        return new DorisAdEvent.AdMarkers(timesMs, played, count);
    }

    @Nullable
    public AdPlaybackState getAdPlaybackState() {
        return adPlaybackState;
    }

    /**
     * The same breaks with new ad states, or null for none.
     */
    public void setAdPlaybackState(@Nullable AdPlaybackState adPlaybackState) {
        this.adPlaybackState = adPlaybackState;
        markersChanged = true;
    }

    /**
     * New breaks: the seekbar of a VOD stream is mapped anew.
     */
    public void setNewAdPlaybackState(AdPlaybackState adPlaybackState) {
        setAdPlaybackState(adPlaybackState);
        // Live seekbar time maps one to one, so no adjuster is handed out.
        if (!isDynamicUpdate()) player.dispatchPlayerEvent(adjuster);
    }

    public String getSessionId() {
        return sessionHandler.getSessionId();
    }

    public String getShortId() {
        String id = getSessionId();
        // At most the first 8 characters; a shorter id is kept whole.
        return id.substring(0, Math.min(8, id.length()));
    }

    public String getTimelineString() {
        AdPlaybackState state = adPlaybackState;
        return String.format(Locale.ROOT, "Timeline{%s %s, session %s, breaks %d, snap %d}", playbackMode,
                ExoDorisYoSsaiUtil.toString(contentType), getShortId(), state == null ? 0 : state.adGroupCount, pendingSnapSeekMs);
    }

    private ExoPlayer getPlayer() {
        return player.getExoPlayer();
    }

    private long getWindowOffsetMs() {
        Timeline timeline = getPlayer().getCurrentTimeline();
        // Offset of the current item's window in its first period; 0 while the timeline is empty.
        return timeline.isEmpty() ? 0 : timeline.getWindow(getPlayer().getCurrentMediaItemIndex(), window).getPositionInFirstPeriodMs();
    }

    private static long groupDurationMs(AdPlaybackState state, int index) {
        long durationUs = 0;
        for (long adDurationUs : state.getAdGroup(index).durationsUs) durationUs += adDurationUs;
        return Util.usToMs(durationUs);
    }
}
