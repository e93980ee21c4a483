/*
 * Shows the tracks of one type as focusable text rows and, on a click, rewrites the track
 * selector's parameters, reports the entry's language and closes the popup. init must run before
 * rows are bound or clicked, since select reads the selector, renderer indices, mapped info, popup
 * and listener that init stores.
 */
package com.alletec.doris.ui.trackselection;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ExoDorisTrackSelector;
import com.alletec.doris.ui.R;
import com.alletec.doris.ui.popup.TracksPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The tracks of one type as a list; clicking an entry selects it in the track selector, tells
 * the listener its language and closes the popup. An entry with group index {@link C#INDEX_UNSET}
 * turns the type off.
 */
public abstract class TrackSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Protected so subclasses can add entries after init copies the given list.
     */
    protected final List<TrackInfo> tracks = new ArrayList<>();
    private ExoDorisTrackSelector trackSelector;
    private List<Integer> rendererIndices;
    private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    private TracksPopupWindow popup;
    private int trackType;
    private Consumer<String> listener;

    /**
     * Replaces the whole list on each call; the entries are copied into tracks, so later changes
     * to the caller's list are not seen.
     */
    public void init(Context context, ExoDorisTrackSelector trackSelector, List<Integer> rendererIndices,
                     List<TrackInfo> trackInfos, MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                     TracksPopupWindow popup, int trackType, Consumer<String> listener) {
        this.trackSelector = trackSelector;
        this.rendererIndices = rendererIndices;
        this.mappedTrackInfo = mappedTrackInfo;
        this.popup = popup;
        this.trackType = trackType;
        this.listener = listener;
        tracks.clear();
        tracks.addAll(trackInfos);
        notifyDataSetChanged();
    }

    public void clear() {
        tracks.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built in code with the track style; made focusable so each row can take focus during key
        // navigation.
        TextView textView = new TextView(parent.getContext(), null, 0, R.style.DorisText_Track);
        textView.setFocusable(true);
        return new RecyclerView.ViewHolder(textView) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TrackInfo trackInfo = tracks.get(position);
        TextView textView = (TextView) holder.itemView;
        textView.setText(trackInfo.label);
        // The selected state marks the entry that is playing, for the style to show.
        textView.setSelected(trackInfo.selected);
        textView.setOnClickListener(v -> select(trackInfo));
    }

    private void select(TrackInfo trackInfo) {
        boolean off = trackInfo.groupIndex == C.INDEX_UNSET;
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.buildUponParameters();
        // Every renderer of the type is disabled for the off entry and enabled again for any
        // other, so picking a track after off restores output.
        for (int rendererIndex : rendererIndices) {
            parameters.setRendererDisabled(rendererIndex, off);
        }
        if (off) {
            // Turning off also drops earlier overrides of this type.
            parameters.clearOverridesOfType(trackType);
        } else {
            // Forces track 0 of the chosen group, which is looked up among the groups of the
            // entry's own renderer.
            parameters.setOverrideForType(new TrackSelectionOverride(
                    mappedTrackInfo.getTrackGroups(trackInfo.rendererIndex).get(trackInfo.groupIndex), 0));
        }
        // Applied before the listener runs and the popup closes, so the selector already holds the
        // new parameters when they do.
        trackSelector.setParameters(parameters);
        listener.accept(trackInfo.language);
        popup.dismiss();
    }
}
