/* Stand-in for the analytics SDK's MuxImaAdsListener (not served); the analytics server is absent. */
package com.mux.stats.sdk.media3_ima

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3

/** Reports each IMA ad event and error to the monitor that the helper gives, then hands it on to the customer's listener. */
class MuxImaAdsListener private constructor(
    private val muxStatsHelper: () -> MuxStatsSdkMedia3<*>?,
    private val customerAdEventListener: AdEvent.AdEventListener,
    private val customerAdErrorListener: AdErrorEvent.AdErrorListener
) : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    override fun onAdEvent(event: AdEvent) {
        muxStatsHelper()?.adEvent(event)
        customerAdEventListener.onAdEvent(event)
    }

    override fun onAdError(event: AdErrorEvent) {
        muxStatsHelper()?.adError(event)
        customerAdErrorListener.onAdError(event)
    }

    companion object {
        @JvmStatic
        fun newListener(
            muxStatsHelper: () -> MuxStatsSdkMedia3<*>?,
            customerAdEventListener: AdEvent.AdEventListener,
            customerAdErrorListener: AdErrorEvent.AdErrorListener
        ): MuxImaAdsListener = MuxImaAdsListener(muxStatsHelper, customerAdEventListener, customerAdErrorListener)
    }
}
