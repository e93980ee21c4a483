/*
 * Holds a resume position and seeks the ExoDoris player to it once the timeline allows. It tries
 * on buffering or ready states and on automatic transitions, clears the position after a seek, and
 * waits while an ad plays. ExoDoris converts the position first; when it returns
 * RESUME_BY_INTERNAL the local conversion runs, giving a seek target, RESUME_PENDING to retry
 * later, or RESUME_INVALID to drop the position.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.Constants;
import com.alletec.doris.ExoDoris;

/**
 * Seek to resume position while playback progressing.
 */
public final class ResumePositionHandler {

    /**
     * Negative sentinels, shared by the stored position and the conversion results; only
     * RESUME_UNSET counts as having no resume position.
     */
    public static final long RESUME_UNSET = -1;
    public static final long RESUME_INVALID = -2;
    public static final long RESUME_PENDING = -3;
    public static final long RESUME_BY_INTERNAL = -4;

    private final ExoDoris dorisPlayer;
    private long resumePositionMs;

    public ResumePositionHandler(ExoDoris dorisPlayer) {
        this.dorisPlayer = dorisPlayer;
        this.resumePositionMs = RESUME_UNSET;
    }

    public void setResumePosition(long resumePositionMs) {
        this.resumePositionMs = resumePositionMs;
    }

    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
            maybeSeekToResume();
        }
    }

    public void onPositionDiscontinuity(int reason) {
        // A seek discards the resume position, so a later state change cannot override where the
        // seek went.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            resetResumePosition();
        }
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            maybeSeekToResume();
        }
    }

    public void maybeSeekToResume() {
        if (hasNoResumePosition() || dorisPlayer.isPlayingAd()) {
            return;
        }

        long position = dorisPlayer.scaleResumePositionToTimelineMs(resumePositionMs);
        if (position == RESUME_BY_INTERNAL) {
            position = scaleResumePositionToTimelineMs(resumePositionMs);
        }
        // RESUME_PENDING keeps the position stored for the next attempt; an invalid or seekable
        // position is used once and then cleared.
        if (position == RESUME_INVALID) {
            Log.d("====DEBUG====", "ignore for invalid resume position " + this.resumePositionMs);
            resetResumePosition();
        } else if (position != RESUME_PENDING) {
            Log.d("====DEBUG====", "seek to " + position + " for resume position " + this.resumePositionMs);
            dorisPlayer.getExoPlayer().seekTo(position);
            resetResumePosition();
        }
    }

    /**
     * Converts the resume position to a position in the current window, or returns
     * {@link #RESUME_PENDING} or {@link #RESUME_INVALID} if that is not possible.
     */
    private long scaleResumePositionToTimelineMs(long positionMs) {
        if (positionMs == C.TIME_UNSET) {
            return positionMs;
        }
        ExoPlayer player = dorisPlayer.getExoPlayer();
        if (!Constants.isValidTimeStamp(positionMs)) {
            // positionMs offset from the beginning
            return validSeekPosition(positionMs, player.getDuration());
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return RESUME_PENDING;
        }

        // The timestamp is made relative to the current item's window start: a window starting at
        // 1,000,000 ms with a resume timestamp of 1,030,000 ms gives 30,000 ms.
        Timeline.Window window = timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
        long windowStartTimeMs = window.windowStartTimeMs;
        // A window without a wall-clock start cannot anchor a timestamp yet, so the attempt is
        // deferred.
        if (windowStartTimeMs == C.TIME_UNSET) {
            return RESUME_PENDING;
        }
        long startPositionMs = positionMs - windowStartTimeMs;
        long timelineDurationMs = player.getDuration();
        return validSeekPosition(startPositionMs, timelineDurationMs);
    }

    private void resetResumePosition() {
        setResumePosition(RESUME_UNSET);
    }

    /**
     * Returns {@code true} if there is no resume position.
     */
    public boolean hasNoResumePosition() {
        return resumePositionMs == RESUME_UNSET;
    }

    // clamps negative positions to 0, positions beyond the duration are invalid
    private long validSeekPosition(long startPositionMs, long timelineDurationMs) {
        // For example -500 becomes 0, 90,000 against a 60,000 ms duration gives RESUME_INVALID,
        // and an unset duration accepts any position of 0 or more.
        if (startPositionMs < 0) {
            startPositionMs = 0;
        }
        if (timelineDurationMs != C.TIME_UNSET && startPositionMs > timelineDurationMs) {
            return RESUME_INVALID;
        }
        return startPositionMs;
    }
}
