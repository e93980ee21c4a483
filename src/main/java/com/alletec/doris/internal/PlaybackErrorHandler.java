/*
 * Reacts to playback, load and DRM errors of an ExoDoris player. Security-level errors switch the
 * global Widevine level to L3, and player errors other than behind-live-window ones are passed to
 * MuxStats when one is set. Manifest 404 responses are counted per key in SlidingCounter
 * instances; a successful manifest load resets that key's counter, and when a counter's add
 * returns true the player is stopped and all counters are reset.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.endeavor.SlidingCounter;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisConfig;
import com.alletec.doris.analytics.MuxStats;
import com.alletec.doris.util.DorisExceptionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Listen to playback errors, handle DRM errors and repeated manifest 404 responses.
 */
public class PlaybackErrorHandler {
    private static final String KEY_TYPE_DASH = "DASH";
    private static final String KEY_TYPE_DEFAULT = "DEFAULT";
    private final ExoDoris dorisPlayer;
    /**
     * Keyed by getTrackId; an entry is created on the first 404 for its key and is never removed.
     */
    private final Map<String, SlidingCounter> manifest404Counters;
    /**
     * Read on each call: it picks the key scheme in getTrackId and, when a counter is first
     * created, its limit; an existing counter keeps the limit it was created with.
     */
    private int contentType;
    private MuxStats muxStats;

    public PlaybackErrorHandler(ExoDoris dorisPlayer) {
        this.dorisPlayer = dorisPlayer;
        this.manifest404Counters = new HashMap<>();
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setMuxStats(MuxStats muxStats) {
        this.muxStats = muxStats;
    }

    public void removeMuxStats() {
        this.muxStats = null;
    }

    public void onPlayerError(PlaybackException error) {
        mayForceWidevineL3Workaround(error);
        if (muxStats != null && !DorisExceptionUtil.isBehindLiveWindow(error)) {
            muxStats.handleError(error);
        }
    }

    public void onLoadCompleted(LoadEventInfo loadEventInfo, MediaLoadData data) {
        if (data != null && data.dataType == C.DATA_TYPE_MANIFEST) {
            String keyType = getTrackId(loadEventInfo);
            SlidingCounter slidingCounter = manifest404Counters.get(keyType);
            if (slidingCounter != null) {
                slidingCounter.reset();
            }
        }
    }

    public void onLoadError(LoadEventInfo loadEventInfo, MediaLoadData data, IOException error) {
        if (data != null
                && data.dataType == C.DATA_TYPE_MANIFEST
                && error instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) error;
            if (responseCodeException.responseCode == 404) {
                String keyType = getTrackId(loadEventInfo);
                SlidingCounter slidingCounter = manifest404Counters.get(keyType);
                if (slidingCounter == null) {
                    // HLS gets the HLS limit; DASH and any other content type get the DASH limit.
                    int maxCount = contentType == C.CONTENT_TYPE_HLS
                            ? ExoDorisConfig.getInstance().getMaxHlsManifest404Count()
                            : ExoDorisConfig.getInstance().getMaxDashManifest404Count();
                    slidingCounter = new SlidingCounter(maxCount);
                    manifest404Counters.put(keyType, slidingCounter);
                }
                // Each 404 is added with the current wall-clock time; after a stop, every counter
                // is reset, so later 404s start a fresh count for all keys.
                if (slidingCounter.add(System.currentTimeMillis())) {
                    Log.w("====DEBUG====", "Playback stopped, manifest response 404 many times in a short period.");
                    dorisPlayer.stop();
                    for (SlidingCounter counter : manifest404Counters.values()) {
                        counter.reset();
                    }
                }
            }
        }
    }

    public void onDrmSessionManagerError(Exception error) {
        // Only DRM errors that are PlaybackException instances can trigger the L3 switch; other
        // exceptions are ignored here.
        if (error instanceof PlaybackException) {
            mayForceWidevineL3Workaround((PlaybackException) error);
        }
    }

    private void mayForceWidevineL3Workaround(PlaybackException error) {
        if (DorisExceptionUtil.isSecurityLevelException(error)) {
            // Writes the ExoConfig singleton rather than state held by this handler.
            ExoConfig.getInstance().setWidevineSecurityLevel("L3");
            Log.w("====DEBUG====", "Set Widevine security level L3, " + error.getErrorCodeName());
        }
    }

    /**
     * For HLS each playlist's host plus path is its own key, so two variant playlists are counted
     * apart; HLS loads without a dataSpec fall through to DEFAULT, and all DASH manifests share
     * one key.
     */
    private String getTrackId(LoadEventInfo loadEventInfo) {
        if (contentType == C.CONTENT_TYPE_HLS) {
            if (loadEventInfo.dataSpec != null) {
                return loadEventInfo.dataSpec.uri.getAuthority() + loadEventInfo.dataSpec.uri.getPath();
            }
        }
        if (contentType == C.CONTENT_TYPE_DASH) {
            return KEY_TYPE_DASH;
        }
        return KEY_TYPE_DEFAULT;
    }
}
