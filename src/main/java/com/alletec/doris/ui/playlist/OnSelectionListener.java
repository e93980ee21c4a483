package com.alletec.doris.ui.playlist;

import com.alletec.doris.ui.entity.VideoTile;

/**
 * Focus entering or leaving a {@link PlaylistView}, and a tile clicked in it.
 */
public interface OnSelectionListener {

    /**
     * Called only when focus actually enters or leaves the row. Moving between tiles of the row
     * does not call it.
     */
    void onFocusChanged(boolean hasFocus);

    void onSelected(VideoTile videoTile);
}
