package com.alletec.doris.custom.ui.view.components.nowplaying

import com.alletec.doris.custom.ui.view.components.nowplaying.base.NowPlayingComponent

class DorisNowPlayingComponent(view: DorisNowPlayingView) : NowPlayingComponent<DorisNowPlayingView>(view) {

    /**
     * The video type and title may have changed since the last show.
     */
    override fun show() {
        // Updating before the base show means the new texts are set when the view appears.
        view.update()
        super.show()
    }
}
