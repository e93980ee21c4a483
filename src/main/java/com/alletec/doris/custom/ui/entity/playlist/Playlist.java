package com.alletec.doris.custom.ui.entity.playlist;

import java.util.List;

/**
 * The related videos; the head index is the one playing now.
 */
public class Playlist {

    /**
     * An index into data. It is not checked against the list's size, and the list is kept as
     * given, not copied.
     */
    private final int headIndex;
    private final List<PlaylistItem> data;

    public Playlist(int headIndex, List<PlaylistItem> data) {
        this.headIndex = headIndex;
        this.data = data;
    }

    public List<PlaylistItem> getData() {
        return data;
    }

    public int getHeadIndex() {
        return headIndex;
    }
}
