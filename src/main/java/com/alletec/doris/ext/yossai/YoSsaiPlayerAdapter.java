package com.alletec.doris.ext.yossai;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.velnodex.admanagement.PlaybackEventHandler;
import com.velnodex.admanagement.Session;

/**
 * Feeds the player to the Velnodex session: the playback start, the playhead in Yo time while
 * playing, and seeks when the stream is seekable. It runs on the main thread; the session may be
 * handed in from another one.
 */
public class YoSsaiPlayerAdapter implements Player.Listener {

    /**
     * While playing, the playhead is reported every 250 ms.
     */
    private static final long PLAYHEAD_INTERVAL_MS = 250;

    private final boolean seekable;
    protected final YoTimeManager yoTimeManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playheadRunnable = () -> updatePlayhead(false);
    /**
     * Volatile because setupAdapter may run on another thread; started and playing are only
     * touched on the main thread.
     */
    private volatile Session session;
    private boolean started;
    private boolean playing;

    public YoSsaiPlayerAdapter(boolean seekable, YoTimeManager yoTimeManager) {
        this.seekable = seekable;
        this.yoTimeManager = yoTimeManager;
    }

    public void setupAdapter(Session session) {
        this.session = session;
        // Posted so the reset of started happens on the main thread.
        handler.post(() -> {
            started = false;
            updatePlayhead(false);
        });
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        playing = isPlaying;
        // A seek stops playing inside the seek call; the session hears of the new playhead once
        // the seeking caller is done.
        if (isPlaying) {
            updatePlayhead(true);
        } else {
            handler.post(() -> updatePlayhead(true));
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            updatePlayhead(true);
            yoTimeManager.onPlaybackEnded();
        }
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        yoTimeManager.onTimelineChanged();
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Session session = this.session;
        // Seeks are reported only for seekable streams, and only once the session's playback has
        // started.
        if (seekable && started && session != null && reason == Player.DISCONTINUITY_REASON_SEEK) {
            session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.SEEK, yoTimeManager.getCurrentPositionMs());
        }
    }

    /**
     * The first update starts the session's playback; while playing, updates repeat.
     */
    private void updatePlayhead(boolean once) {
        // Cleared first, so at most one repeating update is queued.
        handler.removeCallbacks(playheadRunnable);
        Session session = this.session;
        // once forces a single update while not playing.
        if (session == null || !once && !playing) return;
        long playheadMs = yoTimeManager.getCurrentPositionMs();
        if (started) {
            session.onPlayheadUpdate(playheadMs);
        } else if (playing) {
            started = true;
            session.onPlaybackStart(playheadMs);
        }
        if (playing) handler.postDelayed(playheadRunnable, PLAYHEAD_INTERVAL_MS);
    }
}
