package com.alletec.doris.custom.ui.view.components.nowplaying.base

import com.alletec.doris.custom.ui.view.components.base.BaseComponent
import com.alletec.doris.custom.ui.view.components.base.BaseView

/**
 * Label above the time bar telling what is playing.
 */
abstract class NowPlayingComponent<T : BaseView>(view: T?) : BaseComponent<T>(view) {

    /**
     * EMPTY is one shared instance built on a null view, standing where no now-playing label is
     * built.
     */
    companion object {
        val EMPTY: NowPlayingComponent<*> = object : NowPlayingComponent<BaseView>(null) {}
    }
}
