/* Stand-in for the analytics SDK's MuxStatsSdkMedia3 (not served); the analytics server is absent, so what it is told goes nowhere. */
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;

import androidx.media3.common.Player;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

/** Monitors one player for the analytics service, which is absent here. */
public class MuxStatsSdkMedia3<P extends Player> {

    public MuxStatsSdkMedia3(Context context, P player, CustomerPlayerData customerPlayerData,
                             CustomerVideoData customerVideoData) {
    }

    /** A new video starts on the same player. */
    public void videoChange(CustomerVideoData customerVideoData) { }

    /** IMA ad events by type, and ad errors. */
    public void adEvent(AdEvent event) { }
    public void adError(AdErrorEvent event) { }
    public void adEvent(String event) { }

    public void setViewSessionId(String viewSessionId) { }
    public void setPlayerView(View playerView) { }
    public void orientationChange(int orientation) { }
    public void error(int code, String message) { }
    public void release() { }
}
