/*
 * Inflates the channel-logo layout during init. If the metadata view model has a non-empty logo
 * URL, it loads that image into the logo ImageView with Glide; otherwise the ImageView keeps its
 * layout state.
 */
package com.alletec.doris.custom.ui.view.components.channellogo

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.alletec.doris.custom.ui.R
import com.alletec.doris.custom.ui.view.components.base.BaseView
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel

class DorisChannelLogoView(
    parent: ViewGroup,
    viewModel: MainViewModel
) : BaseView(parent, viewModel) {

    override fun init() {
        LayoutInflater.from(context).inflate(R.layout.component_channel_logo, this)
        // Throws if the inflated layout has no view with this id.
        val channelLogoImageView = findViewById<ImageView>(R.id.channelLogoImageView)!!

        if (viewModel.metadataViewModel.channelLogoUrl.isNullOrEmpty().not()) {
            Glide.with(channelLogoImageView)
                .load(viewModel.metadataViewModel.channelLogoUrl)
                .into(channelLogoImageView)
        }
    }
}
