/*
 * Rebuilds a row of plain focusable tiles from a list of videos and forwards a tile click and the
 * row's overall focus change to one listener.
 */
package com.alletec.doris.ui.playlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alletec.doris.ui.R;
import com.alletec.doris.ui.entity.VideoTile;

import java.util.List;

/**
 * A row of focusable video tiles; tells its listener when focus enters or leaves the row and
 * which tile is clicked.
 */
public class PlaylistView extends LinearLayout {

    private OnSelectionListener listener;
    /**
     * Last focus state reported; starts false, so focus first entering the row is reported.
     */
    private boolean hasFocus;

    public PlaylistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public void setVideoTiles(List<VideoTile> videoTiles) {
        // Old tiles go first, so each call replaces the row rather than appending to it.
        removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.doris_video_tile_size);
        for (VideoTile videoTile : videoTiles) {
            View tile = new View(getContext());
            tile.setBackgroundResource(R.color.doris_video_tile);
            tile.setFocusable(true);
            tile.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelected(videoTile);
                }
            });
            // Posted so the check runs after focus finishes moving; stepping from one tile to
            // another then reads as still focused and reports nothing.
            tile.setOnFocusChangeListener((v, focused) -> post(this::updateFocus));
            // Width is 16:9 of the height in integer pixels: a size of 90 gives tiles 160 wide and
            // 90 high.
            addView(tile, new LayoutParams(size * 16 / 9, size));
        }
    }

    private void updateFocus() {
        if (hasFocus() != hasFocus) {
            hasFocus = hasFocus();
            if (listener != null) {
                listener.onFocusChanged(hasFocus);
            }
        }
    }
}
