/*
 * Displays one playlist entry as a card with a thumbnail, title and duration; it serves as the row
 * view of the playlist's RecyclerView. Every constructor inflates the item layout and looks up the
 * child views once. bind fills those views from a PlaylistItem, setSelected thickens the border
 * for the current item, and the skip methods toggle the skip progress bar.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;

public class DorisPlaylistItemView extends RelativeLayout {

    private ImageView thumbnailImageView;
    private TextView titleTextView;
    private TextView durationTextView;
    private ImageView skipImageView;
    private ProgressBar skipProgressBar;
    private RelativeLayout rootLayout;

    public DorisPlaylistItemView(Context context) {
        super(context);
        init();
    }

    public DorisPlaylistItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorisPlaylistItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_playlist_item, this);

        thumbnailImageView = findViewById(R.id.image_playlist_item);
        titleTextView = findViewById(R.id.text_playlist_item_title);
        durationTextView = findViewById(R.id.text_playlist_item_time);
        skipImageView = findViewById(R.id.image_skip);
        skipProgressBar = findViewById(R.id.progress_bar_skip);
        rootLayout = findViewById(R.id.root_layout);
    }

    public void bind(PlaylistItem playlistItem) {
        // A null item leaves the views showing whatever they held before; for a recycled row, that
        // is the previous item.
        if (playlistItem == null) {
            return;
        }

        // Glide loads the image asynchronously and cross-fades it into the thumbnail.
        Glide.with(this)
                .load(playlistItem.getImageUri())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnailImageView);
        titleTextView.setText(playlistItem.getTitle());
        // The duration is taken as seconds: formatElapsedTime turns 125 into 02:05 and 3725 into
        // 1:02:05.
        durationTextView.setText(DateUtils.formatElapsedTime(playlistItem.getDuration()));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        int padding;
        // Selection changes only the root layout's padding. It is equal on all four sides and uses
        // the selected or normal border size from dimension resources.
        if (selected) {
            padding = getResources().getDimensionPixelSize(R.dimen.playlist_selected_border_size);
        } else {
            padding = getResources().getDimensionPixelSize(R.dimen.playlist_border_size);
        }
        rootLayout.setPadding(padding, padding, padding, padding);
    }

    public void showSkipNext() {
        setVisibility(VISIBLE);
        skipProgressBar.setVisibility(VISIBLE);
    }

    /**
     * Both skip methods make the whole item visible. Only skip-next shows the progress bar;
     * skip-previous hides it with GONE.
     */
    public void showSkipPrevious() {
        setVisibility(VISIBLE);
        skipProgressBar.setVisibility(GONE);
    }
}
