/*
 * Declares only a shared EMPTY instance built with no view. The reload on each show lives in
 * DorisChannelLogoComponent.
 */
package com.alletec.doris.custom.ui.view.components.channellogo.base

import com.alletec.doris.custom.ui.view.components.base.BaseComponent
import com.alletec.doris.custom.ui.view.components.base.BaseView

/**
 * Logo of the channel being watched.
 */
abstract class ChannelLogoComponent<T : BaseView>(view: T?) : BaseComponent<T>(view) {

    companion object {
        val EMPTY: ChannelLogoComponent<*> = object : ChannelLogoComponent<BaseView>(null) {}
    }
}
