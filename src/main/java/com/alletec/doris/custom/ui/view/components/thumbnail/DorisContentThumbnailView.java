/*
 * Shows a content thumbnail: init inflates the thumbnail layout into this view, and loadThumbnail
 * later finds the image view and has Glide load the view model's thumbnail URL into it with a
 * cross-fade.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisContentThumbnailView extends BaseView {

    public DorisContentThumbnailView(ViewGroup container, MainViewModel viewModel) {
        super(container, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_thumbnail, this);
    }

    public void loadThumbnail() {
        // Only works after init has inflated the layout; before that the lookup returns null and
        // the Glide call gets no view.
        ImageView imageThumbnail = findViewById(R.id.image_thumbnail);
        Glide.with(imageThumbnail).load(viewModel.metadataViewModel.thumbnailUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageThumbnail);
    }

}
