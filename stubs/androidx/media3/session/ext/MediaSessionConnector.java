/* Stand-in for MediaSessionConnector of the maker's media3 fork (not served), written from its callers. */
package androidx.media3.session.ext;

import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media3.common.Player;

/**
 * Connects a {@link MediaSessionCompat} to a {@link Player}: the session's transport controls
 * drive the player, and the session's playback state follows it.
 */
public final class MediaSessionConnector {

    private static final int[] COMMANDS = {Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP,
            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_BACK,
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SET_SPEED_AND_PITCH};
    private static final long[] ACTIONS = {PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE, PlaybackStateCompat.ACTION_STOP, PlaybackStateCompat.ACTION_SEEK_TO,
            PlaybackStateCompat.ACTION_FAST_FORWARD, PlaybackStateCompat.ACTION_REWIND,
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
            PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED};

    private final MediaSessionCompat mediaSession;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            updatePlaybackState();
        }
    };
    private Player player;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /**
     * Unlike the ExoPlayer connector, which accepts null to detach and removes its listener from
     * the previous player, this stub dereferences the player at once and never removes
     * playerListener, so each call adds another listener.
     */
    public void setPlayer(Player player) {
        this.player = player;
        player.addListener(playerListener);
        mediaSession.setCallback(new TransportCallback(player), new Handler(player.getApplicationLooper()));
        updatePlaybackState();
    }

    private void updatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        long actions = 0;
        for (int i = 0; i < COMMANDS.length; i++) {
            if (player.isCommandAvailable(COMMANDS[i])) actions |= ACTIONS[i];
        }
        int state;
        if (player.getPlayerError() != null) {
            state = PlaybackStateCompat.STATE_ERROR;
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, player.getPlayerError().getMessage());
        } else if (player.getPlaybackState() == Player.STATE_IDLE) {
            state = PlaybackStateCompat.STATE_NONE;
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            state = PlaybackStateCompat.STATE_STOPPED;
        } else if (!player.getPlayWhenReady()) {
            state = PlaybackStateCompat.STATE_PAUSED;
        } else {
            state = player.getPlaybackState() == Player.STATE_BUFFERING
                    ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING;
        }
        float speed = state == PlaybackStateCompat.STATE_PLAYING ? player.getPlaybackParameters().speed : 0;
        mediaSession.setPlaybackState(builder.setActions(actions)
                .setState(state, player.getCurrentPosition(), speed)
                .setBufferedPosition(player.getBufferedPosition())
                .build());
    }

    private static final class TransportCallback extends MediaSessionCompat.Callback {
        private final Player player;

        TransportCallback(Player player) {
            this.player = player;
        }

        @Override
        public void onPlay() {
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            else if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
            player.play();
        }

        @Override
        public void onPause() {
            player.pause();
        }

        @Override
        public void onStop() {
            player.stop();
        }

        @Override
        public void onSeekTo(long positionMs) {
            player.seekTo(positionMs);
        }

        @Override
        public void onFastForward() {
            player.seekForward();
        }

        @Override
        public void onRewind() {
            player.seekBack();
        }

        @Override
        public void onSkipToNext() {
            player.seekToNext();
        }

        @Override
        public void onSkipToPrevious() {
            player.seekToPrevious();
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            player.setPlaybackSpeed(speed);
        }
    }
}
