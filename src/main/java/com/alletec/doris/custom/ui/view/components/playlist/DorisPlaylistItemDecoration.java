/*
 * Adds a fixed pixel gap before every list item except the first, on whichever side the previous
 * item sits in the current layout direction.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a space between the items of a horizontal list, before every item but the first.
 */
public class DorisPlaylistItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public DorisPlaylistItemDecoration(int spacePx) {
        this.space = spacePx;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Position 0 and views with no adapter position (-1) get no gap, so with an 8 px space and
        // three items there are exactly two 8 px gaps.
        if (parent.getChildAdapterPosition(view) > 0) {
            // In right-to-left layouts the previous item lies to the right, so the gap goes on the
            // right edge.
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                outRect.right = space;
            } else {
                outRect.left = space;
            }
        }
    }
}
