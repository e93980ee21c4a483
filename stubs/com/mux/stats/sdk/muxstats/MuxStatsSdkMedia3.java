/* Stand-in for the analytics SDK's MuxStatsSdkMedia3 (not served); the analytics server is absent, so it only keeps what it is given. */
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;

import androidx.media3.common.Player;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.ArrayList;
import java.util.List;

/** Monitors one player for the analytics service: keeps its customer data and the ad events reported. */
public class MuxStatsSdkMedia3<P extends Player> {
    private final P player;
    private final CustomerPlayerData customerPlayerData;
    private CustomerVideoData customerVideoData;
    private final List<String> adEvents = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private String viewSessionId;
    private View playerView;
    private int orientation;
    private boolean released;

    public MuxStatsSdkMedia3(Context context, P player, CustomerPlayerData customerPlayerData,
                             CustomerVideoData customerVideoData) {
        this.player = player;
        this.customerPlayerData = customerPlayerData;
        this.customerVideoData = customerVideoData;
    }

    public P getPlayer() { return player; }
    public CustomerPlayerData getCustomerPlayerData() { return customerPlayerData; }
    public CustomerVideoData getCustomerVideoData() { return customerVideoData; }

    /** A new video starts on the same player. */
    public void videoChange(CustomerVideoData customerVideoData) { this.customerVideoData = customerVideoData; }

    /** IMA ad events by type, and ad errors, in the order reported. */
    public void adEvent(AdEvent event) { adEvents.add(event.getType().name()); }
    public void adError(AdErrorEvent event) { adEvents.add("AD_ERROR"); }
    /** Ad events reported by name, e.g. by a player that maps its own ad events. */
    public void adEvent(String type) { adEvents.add(type); }
    public List<String> getAdEvents() { return adEvents; }

    /** The id that ties this view to the app's playback session. */
    public void setViewSessionId(String viewSessionId) { this.viewSessionId = viewSessionId; }
    public void setPlayerView(View playerView) { this.playerView = playerView; }
    public void orientationChange(int orientation) { this.orientation = orientation; }
    /** A playback error, by code and message. */
    public void error(int code, String message) { errors.add(code + ": " + message); }
    /** Monitoring ends. */
    public void release() { released = true; }
}
