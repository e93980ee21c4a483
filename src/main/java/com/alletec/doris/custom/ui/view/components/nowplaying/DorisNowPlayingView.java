/*
 * Inflates the now playing layout in init and fills it in update, which DorisNowPlayingComponent
 * calls on each show, so the label and title follow the current video. init only looks the views
 * up, so until update runs the texts are whatever the layout holds.
 */
package com.alletec.doris.custom.ui.view.components.nowplaying;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel.StringId;

/**
 * "Now Playing", or "Playing Live" for live streams, above the title.
 */
public class DorisNowPlayingView extends BaseView {

    private TextView labelTextView;
    private TextView titleTextView;

    public DorisNowPlayingView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_now_playing, this);
        labelTextView = findViewById(R.id.text_now_playing);
        titleTextView = findViewById(R.id.text_title);
    }

    public void update() {
        // The label follows videoType.isLive(): a live stream gets playingLive and any other type
        // gets nowPlaying.
        labelTextView.setText(viewModel.uiViewModel.translation.string(
                viewModel.visibilityViewModel.videoType.isLive() ? StringId.playingLive : StringId.nowPlaying));
        titleTextView.setText(viewModel.metadataViewModel.title);
    }
}
