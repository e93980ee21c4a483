package com.alletec.doris.ui.trackselection;

/**
 * The audio tracks.
 */
public class AudioTrackSelectionAdapter extends TrackSelectionAdapter {
}
