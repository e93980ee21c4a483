/*
 * Answers previous/next navigation questions for a Playlist whose head index marks the current
 * item among its data. Both getters first ask the matching has-method and return null when there
 * is no neighbour, so they never index outside the list.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;

public class RelatedVideosViewModel {

    public final Playlist playlist;

    public RelatedVideosViewModel(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean hasPreviousVideo() {
        if (!hasPlaylist()) {
            return false;
        }
        return playlist.getHeadIndex() > 0;
    }

    /**
     * For a three-item list, head index 0 or 1 gives true and 2 gives false. A negative head index
     * also gives false.
     */
    public boolean hasNextVideo() {
        return hasPlaylist() &&
                playlist.getHeadIndex() >= 0 &&
                playlist.getHeadIndex() < playlist.getData().size() - 1;
    }


    public PlaylistItem getPreviousPlaylistItem() {
        if (!hasPreviousVideo()) {
            return null;
        }
        return playlist.getData().get(playlist.getHeadIndex() - 1);
    }

    public PlaylistItem getNextPlaylistItem() {
        if (!hasNextVideo()) {
            return null;
        }
        return playlist.getData().get(playlist.getHeadIndex() + 1);
    }

    /**
     * A null playlist, null data or an empty data list all count as no playlist, which makes both
     * neighbour checks false.
     */
    public boolean hasPlaylist() {
        return playlist != null && playlist.getData() != null && !playlist.getData().isEmpty();
    }

}
