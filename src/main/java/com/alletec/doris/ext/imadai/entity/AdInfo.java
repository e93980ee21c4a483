package com.alletec.doris.ext.imadai.entity;

/**
 * The cue points of a DAI stream: the start of each ad break and whether it was played, index by
 * index.
 */
public class AdInfo {

    public final long[] cuePointStartsMs;
    public final boolean[] cuePointPlayed;

    /**
     * The arrays are kept as given; both index the same breaks.
     */
    public AdInfo(long[] cuePointStartsMs, boolean[] cuePointPlayed) {
        this.cuePointStartsMs = cuePointStartsMs;
        this.cuePointPlayed = cuePointPlayed;
    }
}
