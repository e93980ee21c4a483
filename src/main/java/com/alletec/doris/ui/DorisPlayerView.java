package com.alletec.doris.ui;

/**
 * A Doris player view: the seek steps its controls use.
 */
public interface DorisPlayerView {

    /**
     * Step in milliseconds that one fast-forward press moves playback ahead.
     */
    long getFastForwardIncrementMs();

    /**
     * Step in milliseconds that one rewind press moves playback back.
     */
    long getRewindIncrementMs();
}
