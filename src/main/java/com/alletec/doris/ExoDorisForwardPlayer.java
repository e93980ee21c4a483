/*
 * Wraps the ExoPlayer owned by an ExoDoris so that seeks and ad queries made through the Player
 * interface go to ExoDoris, while every other call reaches the wrapped player directly.
 */
package com.alletec.doris;

import androidx.media3.common.ForwardingPlayer;

public class ExoDorisForwardPlayer extends ForwardingPlayer {
    private final ExoDoris exoDoris;

    public ExoDorisForwardPlayer(ExoDoris exoDoris) {
        super(exoDoris.getExoPlayer());
        this.exoDoris = exoDoris;
    }

    @Override
    public void seekTo(long positionMs) {
        exoDoris.seekTo(positionMs);
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        // Only the position goes to ExoDoris; mediaItemIndex is not passed on.
        exoDoris.seekTo(positionMs);
    }

    @Override
    public void seekBack() {
        exoDoris.seekBack();
    }

    @Override
    public void seekForward() {
        exoDoris.seekForward();
    }

    @Override
    public boolean isPlayingAd() {
        return exoDoris.isPlayingAd();
    }

    public ExoDorisTrackSelector getTrackSelector(){
        return exoDoris.getTrackSelector();
    }
}
