/*
 * Callbacks the TV control view makes to its owner: a playlist tile chosen, one of its buttons
 * pressed, or a subtitle or audio language picked by string.
 */
package com.alletec.doris.ui;

import androidx.annotation.NonNull;

import com.alletec.doris.ui.entity.VideoTile;

/**
 * Clicks and selections of the TV control view.
 */
public interface ExoDorisPlayerControlViewListener {

    void onVideoTileClicked(@NonNull VideoTile videoTile);

    void onMoreVideosButtonClicked();

    void onAnnotationsButtonClicked();

    void onFavoriteButtonClicked();

    void onWatchlistButtonClicked();

    void onEpgButtonClicked();

    void onStatsButtonClicked();

    void onSubtitleSelected(String language);

    void onAudioSelected(String language);
}
