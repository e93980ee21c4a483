package com.alletec.doris.entity;

import androidx.annotation.Nullable;

/**
 * An SCTE-35 ad marker read from the manifest: the start (cue out) or end (cue in) of an ad
 * break, at a position in the window.
 */
public class Scte35Signal {

    /**
     * May be null when the marker has no id.
     */
    @Nullable
    public final String id;
    /**
     * True for a cue out (the break starts), false for a cue in (the break ends).
     */
    public final boolean cueOut;
    /** Position in the window, in milliseconds. */
    public final long positionMs;
    /** Length of the break, or C.TIME_UNSET. */
    public final long durationMs;
    /** The manifest's text for the marker (the tag or the event's message). */
    @Nullable
    public final String data;

    public Scte35Signal(@Nullable String id, boolean cueOut, long positionMs, long durationMs, @Nullable String data) {
        this.id = id;
        this.cueOut = cueOut;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.data = data;
    }

    @Override
    public String toString() {
        // For example: CUE-OUT{id=7, positionMs=30000, durationMs=60000, data=...}.
        return (cueOut ? "CUE-OUT" : "CUE-IN") + "{id=" + id + ", positionMs=" + positionMs + ", durationMs=" + durationMs + ", data=" + data + '}';
    }
}
