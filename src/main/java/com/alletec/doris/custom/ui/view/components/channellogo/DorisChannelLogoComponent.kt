package com.alletec.doris.custom.ui.view.components.channellogo

import com.alletec.doris.custom.ui.view.components.channellogo.base.ChannelLogoComponent

class DorisChannelLogoComponent(view: DorisChannelLogoView) : ChannelLogoComponent<DorisChannelLogoView>(view)
