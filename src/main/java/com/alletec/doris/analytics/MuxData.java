/*
 * Turns a loosely typed playback map into Mux SDK customer data: player-level fields such as the
 * environment key, viewer, name and version, and video-level fields such as title, id, duration
 * and the live flag. Each value is read by key and kept only if it has the expected Java type;
 * anything else becomes null. Two instances are equal when their maps are equal, so callers can
 * compare configurations by content.
 */
package com.alletec.doris.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import com.alletec.doris.ExoDorisLibraryInfo;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.Map;
import java.util.Objects;

public class MuxData {
    private static final String DEFAULT_PLAYER_NAME = "ExoDoris";
    private static final String KEY_ENV_KEY = "envKey";
    private static final String KEY_PLAYER_NAME = "playerName";
    private static final String KEY_PLAYER_VERSION = "playerVersion";
    private static final String KEY_USER_ID = "viewerUserId";
    private static final String KEY_SUB_PROPERTY_ID = "subPropertyId";
    private static final String KEY_EXPERIMENT_NAME = "experimentName";
    private static final String KEY_VIDEO_IS_LIVE = "videoIsLive";
    private static final String KEY_VIDEO_STREAM_TYPE = "videoStreamType";
    private static final String KEY_VIDEO_DURATION = "videoDuration";
    private static final String KEY_VIDEO_TITLE = "videoTitle";
    private static final String KEY_VIDEO_SERIES = "videoSeries";
    private static final String KEY_VIDEO_ID = "videoId";
    private static final String KEY_VIDEO_CDN = "videoCdn";
    /**
     * May be null, in which case both getters return null.
     */
    private final Map<String, Object> playbackData;

    public MuxData(Map<String, Object> playbackData) {
        this.playbackData = playbackData;
    }

    /**
     * Returns null unless envKey is present as a String, because player data is never built
     * without an environment key. The name falls back to ExoDoris and the version to the library
     * version when either is missing or not a String.
     */
    public CustomerPlayerData getCustomerPlayerData(Context context) {
        if (playbackData == null) return null;
        CustomerPlayerData customerPlayerData = null;
        String envKey = castToString(playbackData.get(KEY_ENV_KEY));
        if (envKey != null) {
            customerPlayerData = new CustomerPlayerData();
            customerPlayerData.setEnvironmentKey(envKey);
            customerPlayerData.setViewerUserId(castToString(playbackData.get(KEY_USER_ID)));
            String playerName = castToString(playbackData.get(KEY_PLAYER_NAME));
            customerPlayerData.setPlayerName(playerName != null ? castToString(playbackData.get(KEY_PLAYER_NAME))
                    : DEFAULT_PLAYER_NAME);
            String playerVersion = castToString(playbackData.get(KEY_PLAYER_VERSION));
            customerPlayerData.setPlayerVersion(playerVersion != null ? playerVersion
                    : new ExoDorisLibraryInfo().getVersion());
            customerPlayerData.setSubPropertyId(castToString(playbackData.get(KEY_SUB_PROPERTY_ID)));
            customerPlayerData.setExperimentName(castToString(playbackData.get(KEY_EXPERIMENT_NAME)));
        }
        return customerPlayerData;
    }

    /**
     * Builds video data whenever the map is non-null, even if every key is absent; the source URL
     * comes from the argument, not from the map.
     */
    public CustomerVideoData getCustomerVideoData(String url) {
        if (playbackData == null) return null;
        CustomerVideoData customerVideoData = new CustomerVideoData();
        customerVideoData.setVideoTitle(castToString(playbackData.get(KEY_VIDEO_TITLE)));
        customerVideoData.setVideoId(castToString(playbackData.get(KEY_VIDEO_ID)));
        customerVideoData.setVideoSeries(castToString(playbackData.get(KEY_VIDEO_SERIES)));
        customerVideoData.setVideoDuration(castToLong(playbackData.get(KEY_VIDEO_DURATION)));
        customerVideoData.setVideoIsLive(castToBoolean(playbackData.get(KEY_VIDEO_IS_LIVE)));
        customerVideoData.setVideoStreamType(castToString(playbackData.get(KEY_VIDEO_STREAM_TYPE)));
        customerVideoData.setVideoCdn(castToString(playbackData.get(KEY_VIDEO_CDN)));
        customerVideoData.setVideoSourceUrl(url);
        return customerVideoData;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // isAssignableFrom lets a subclass instance compare equal when its map matches.
        if (obj != null && MuxData.class.isAssignableFrom(obj.getClass())) {
            MuxData muxData = (MuxData) obj;
            return Objects.equals(playbackData, muxData.playbackData);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the map, which keeps it consistent with equals.
        return Objects.hash(playbackData);
    }

    private String castToString(@Nullable Object o) {
        // A non-String value, such as a number stored under videoTitle, is treated as missing.
        return (o instanceof String) ? (String) o : null;
    }

    /**
     * Accepts Long or Double, and a Double is truncated, so 5400.9 becomes 5400; Integer or String
     * values give null.
     */
    private Long castToLong(@Nullable Object o) {
        if (o instanceof Long) return (Long) o;
        else if (o instanceof Double) return ((Double) o).longValue();
        else return null;
    }

    private Boolean castToBoolean(@Nullable Object o) {
        // Only a real Boolean counts, so the string "true" yields null.
        return o instanceof Boolean ? (Boolean) o : null;
    }
}
