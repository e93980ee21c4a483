package com.alletec.doris.ext.imadai;

/**
 * What the DAI player hands its wrapper: the stream's timed user text, and seeks.
 */
public interface ExoDorisImaDaiPlayerCallback {

    /**
     * The first value of an ID3 TXXX frame, or the message data of an emsg event.
     */
    void onUserTextReceived(String userText);

    /**
     * A seek to a timeline position, which the wrapper carries out.
     */
    void onSeek(int windowIndex, long positionMs);
}
