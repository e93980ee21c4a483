package com.alletec.doris.custom.ui.view.components.channellogo

import com.alletec.doris.custom.ui.view.components.channellogo.base.ChannelLogoComponent

class DorisChannelLogoComponent(view: DorisChannelLogoView) : ChannelLogoComponent<DorisChannelLogoView>(view) {

    /**
     * The logo is loaded again on every show, since program changes update it: the view's init
     * loads the view model's current logo into a fresh image view.
     */
    override fun show() {
        // Cleared first, so the fresh image view from init replaces the old one rather than
        // joining it.
        view.removeAllViews()
        view.init()
        super.show()
    }
}
