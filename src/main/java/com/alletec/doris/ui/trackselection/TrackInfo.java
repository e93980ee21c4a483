package com.alletec.doris.ui.trackselection;

/**
 * One entry of a track list: the renderer and group it selects, what it shows, and whether it
 * is playing.
 */
public class TrackInfo {

    /**
     * Set to C.INDEX_UNSET, like the group index, for the entry that turns the track type off.
     */
    public final int rendererIndex;
    public final int groupIndex;
    public final String label;
    public final String language;
    public final boolean selected;

    public TrackInfo(int rendererIndex, int groupIndex, String label, String language, boolean selected) {
        this.rendererIndex = rendererIndex;
        this.groupIndex = groupIndex;
        this.label = label;
        this.language = language;
        this.selected = selected;
    }
}
