/*
 * Extends the base track list with a leading entry that switches subtitles off, shown as chosen
 * when none of the real tracks is.
 */
package com.alletec.doris.ui.trackselection;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.alletec.doris.ExoDorisTrackSelector;
import com.alletec.doris.ui.R;
import com.alletec.doris.ui.popup.TracksPopupWindow;

import java.util.List;
import java.util.function.Consumer;

/**
 * The subtitle tracks, led by an entry that turns subtitles off.
 */
public class TextTrackSelectionAdapter extends TrackSelectionAdapter {

    @Override
    public void init(Context context, ExoDorisTrackSelector trackSelector, List<Integer> rendererIndices,
                     List<TrackInfo> trackInfos, MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                     TracksPopupWindow popup, int trackType, Consumer<String> listener) {
        super.init(context, trackSelector, rendererIndices, trackInfos, mappedTrackInfo, popup, trackType, listener);
        // With no tracks the list stays empty, without an off entry.
        if (!trackInfos.isEmpty()) {
            boolean anySelected = false;
            for (TrackInfo trackInfo : trackInfos) {
                anySelected |= trackInfo.selected;
            }
            // Inserted at index 0 after the base copy; its unset group index makes a click disable
            // the renderers, and its null language reaches the listener.
            tracks.add(0, new TrackInfo(C.INDEX_UNSET, C.INDEX_UNSET,
                    context.getString(R.string.exo_track_selection_none), null, !anySelected));
        }
    }
}
