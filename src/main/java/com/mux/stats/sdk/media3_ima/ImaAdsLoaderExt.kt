/*
 * Adds a builder extension that reports IMA ad activity to Mux. A single listener, built from the
 * stats object and the caller's listeners (no-op by default), is registered for both ad events and
 * ad errors, and the same builder is returned for chaining.
 */
package com.mux.stats.sdk.media3_ima

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ima.ImaAdsLoader
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3

@UnstableApi
fun ImaAdsLoader.Builder.monitorWith(
    muxStats: MuxStatsSdkMedia3<*>,
    customerAdEventListener: AdEvent.AdEventListener = AdEvent.AdEventListener {},
    customerAdErrorListener: AdErrorEvent.AdErrorListener = AdErrorEvent.AdErrorListener {}
): ImaAdsLoader.Builder {
    MuxImaAdsListener.newListener(
        muxStatsHelper = { muxStats },
        customerAdEventListener = customerAdEventListener,
        customerAdErrorListener = customerAdErrorListener
    ).let { listener ->
        setAdEventListener(listener)
        setAdErrorListener(listener)

    }
    return this
}
