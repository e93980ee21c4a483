/*
 * Shows the playlist as a bottom sheet holding a horizontal list of items taken from the
 * related-videos view model. init builds the list and its adapter. The bottom sheet behavior is
 * looked up and given the callback only on attach, so collapse, isExpanded and setPeekHeight do
 * nothing or report false before the first attach. The callback turns sheet states and slides into
 * Output calls, and the adapter reports item taps through the same Output, which setOutput
 * installs on both.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.components.playlist.bottomsheet.DorisBottomSheetBehavior;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

public class DorisPlaylistView extends BaseView {

    private DorisBottomSheetBehavior<RelativeLayout> behavior;
    private RecyclerView recyclerView;
    private Output output;
    private PlaylistAdapter adapter;
    private final BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {

        // Holds the last slide offset so each slide can be compared with the one before. It starts
        // at 0, the offset of the collapsed sheet.
        private float previousSlideOffset = 0f;

        @Override
        public void onStateChanged(@NonNull View view, int state) {
            // Events that arrive before setOutput are dropped.
            if (output == null) {
                return;
            }

            // Only dragging and collapsed are forwarded; expanded, settling and any other state
            // produce no call.
            switch (state) {
                case BottomSheetBehavior.STATE_DRAGGING:
                    output.onDragging();
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    output.onCollapsed();
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {
            if (output == null) {
                return;
            }

            // 1 when sliding up (or still), -1 when sliding down.
            int direction = ((slideOffset - previousSlideOffset) >= 0) ? 1 : -1;
            // Saved after the direction is computed: going from 0.3 to 0.5 yields 1, then going
            // from 0.5 to 0.2 yields -1.
            previousSlideOffset = slideOffset;
            output.onSlide(slideOffset, direction);
        }
    };

    public DorisPlaylistView(ViewGroup playerView, MainViewModel viewModel) {
        super(playerView, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_playlist, this);
        recyclerView = findViewById(R.id.recycler_view_playlist);

        // A missing playlist yields an empty list and head index -1, so no row is marked selected
        // and no initial scroll happens.
        Playlist playlist = viewModel.relatedVideosViewModel.playlist;
        List<PlaylistItem> playlistItems = (playlist != null) ? playlist.getData() : new ArrayList<>();
        int headIndex = (playlist != null) ? playlist.getHeadIndex() : -1;
        adapter = new PlaylistAdapter(playlistItems, headIndex);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new DorisPlaylistItemDecoration(getResources().getDimensionPixelSize(R.dimen.playlist_item_decoration_space_width)));

        if (headIndex != -1) {
            recyclerView.scrollToPosition(headIndex);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach looks up the behavior and adds the callback. setHideable(false) keeps the
        // sheet from being swiped into the hidden state.
        behavior = DorisBottomSheetBehavior.from(this);
        behavior.setHideable(false);
        behavior.addBottomSheetCallback(callback);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the callback added on attach, so a later attach does not register it twice.
        behavior.removeBottomSheetCallback(callback);
    }

    public void setListPadding(int left, int top, int right, int bottom) {
        recyclerView.setPadding(left, top, right, bottom);
    }

    /**
     * Must follow init, because it passes the output to the adapter that init creates.
     */
    public void setOutput(Output output) {
        this.output = output;
        adapter.setOutput(output);
    }

    public void collapse() {
        if (behavior == null) {
            return;
        }

        // Collapses only from the fully expanded state; a dragging or settling sheet is left
        // alone.
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public boolean isExpanded() {
        // Every state other than hidden and collapsed counts as expanded, including dragging and
        // settling.
        return (behavior != null) && (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN && behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void setPeekHeight(int peekHeight) {
        if (behavior != null) {
            behavior.setPeekHeight(peekHeight);
        }
    }

    public interface Output {

        void onCollapsed();

        void onDragging();

        void onSlide(float slideOffset, int direction);

        void onPlaylistItemSelected(PlaylistItem playlistItem);
    }

    /**
     * Lists the items and marks the head item as selected. It keeps the list reference it is
     * given.
     */
    public static class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

        private final List<PlaylistItem> playlistItems;
        private final int headIndex;
        private Output output;

        public PlaylistAdapter(List<PlaylistItem> playlistItems, int headIndex) {
            this.playlistItems = playlistItems;
            this.headIndex = headIndex;
        }

        public void setOutput(Output output) {
            this.output = output;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(new DorisPlaylistItemView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PlaylistItem playlistItem = playlistItems.get(position);
            holder.itemView.bind(playlistItem);
            // Selection is set on every bind, so a recycled view does not keep the previous row's
            // border.
            holder.itemView.setSelected(position == headIndex);
            // The listener captures this row's item and is replaced on each bind. output is read
            // at click time, so a later setOutput still reaches taps.
            holder.itemView.setOnClickListener(view -> {
                if (output != null) {
                    output.onPlaylistItemSelected(playlistItem);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (playlistItems == null) ? 0 : playlistItems.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Typed reference to the holder's view, so bind and setSelected need no cast; it hides
             * the superclass itemView field.
             */
            public final DorisPlaylistItemView itemView;

            public ViewHolder(DorisPlaylistItemView itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }
}
