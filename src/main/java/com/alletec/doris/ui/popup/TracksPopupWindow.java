/*
 * Shows a popup listing subtitle tracks and audio tracks in two vertical lists, horizontally
 * centered over a parent view. The constructor sets up each list with spacing, a linear layout and
 * its adapter. `setAdapter` can swap the adapters later. `show` sizes the window to its content,
 * places it, and then makes it focusable so the subtitle list receives focus.
 */
package com.alletec.doris.ui.popup;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ui.R;
import com.alletec.doris.ui.trackselection.TrackSelectionAdapter;

public class TracksPopupWindow extends PopupWindow {
    
    private final static int MARGIN_TOP = 60;
    
    private final RecyclerView subtitleRecyclerView;
    private final RecyclerView audioRecyclerView;
    private final View tracksView;
    private final int windowWidth;
    
    public TracksPopupWindow(View tracksView, TrackSelectionAdapter subtitleAdapter, TrackSelectionAdapter audioAdapter) {
        super(tracksView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        
        this.tracksView = tracksView;
        this.windowWidth = (int)tracksView.getResources().getDimension(R.dimen.doris_tracks_window_width);
        this.subtitleRecyclerView = tracksView.findViewById(R.id.recyclerViewSubtitle);
        this.audioRecyclerView = tracksView.findViewById(R.id.recyclerViewAudio);
        // A single decoration instance is added to both lists, so they share the same spacing
        // between items.
        VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(18);

        if (subtitleRecyclerView != null) {
            subtitleRecyclerView.addItemDecoration(verticalSpaceItemDecoration);
            subtitleRecyclerView.setLayoutManager(new LinearLayoutManager(tracksView.getContext()));
            subtitleRecyclerView.setAdapter(subtitleAdapter);
        }

        if (audioRecyclerView != null) {
            audioRecyclerView.addItemDecoration(verticalSpaceItemDecoration);
            audioRecyclerView.setLayoutManager(new LinearLayoutManager(tracksView.getContext()));
            audioRecyclerView.setAdapter(audioAdapter);
        }
    }

    /**
     * Besides swapping adapters, this gives focus to the subtitle list. If the layout has no
     * subtitle list, that step is skipped.
     */
    public void setAdapter(TrackSelectionAdapter subtitleAdapter, TrackSelectionAdapter audioAdapter) {
        if (subtitleRecyclerView != null) {
            subtitleRecyclerView.setAdapter(subtitleAdapter);
            subtitleRecyclerView.requestFocus();
        }
        if (audioRecyclerView != null) {
            audioRecyclerView.setAdapter(audioAdapter);
        }
    }

    public void show(View parent) {
        dismiss();
        updateSubtitleWindowSize();
        showAtLocation(parent, Gravity.NO_GRAVITY, parent.getWidth() / 2 - this.windowWidth / 2, MARGIN_TOP);
        // `PopupWindow` applies a change in focusability to a window that is already showing only
        // after `update()`. Without the next line, the popup would stay non-focusable until it was
        // next shown.
        setFocusable(true);
        update();
        if (subtitleRecyclerView != null) {
            subtitleRecyclerView.requestFocus();
        }
    }
    
    private void updateSubtitleWindowSize() {
        // A measure spec of 0 means unspecified mode, so the content reports its natural height.
        // That height becomes the window height, while the width stays fixed.
        tracksView.measure(0, 0);
        int contentHeight = tracksView.getMeasuredHeight();

        setWidth(windowWidth);
        setHeight(contentHeight);
    }
}
