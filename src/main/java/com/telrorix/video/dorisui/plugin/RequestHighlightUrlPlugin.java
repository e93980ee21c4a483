package com.telrorix.video.dorisui.plugin;

import android.text.TextUtils;

import com.telrorix.video.RNDiceVideoEventEmitter;

/**
 * Asks JS for the playback URL of a highlight and hands the URL, which JS sets as the highlightUrl
 * prop, to whoever asked; a URL that nobody asked for is dropped.
 */
public class RequestHighlightUrlPlugin {
    private final RNDiceVideoEventEmitter eventEmitter;
    private HighlightUrlListener pendingListener;

    public RequestHighlightUrlPlugin(RNDiceVideoEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public void requestHighlightUrl(String id, String type, HighlightUrlListener listener) {
        // Only one request can be pending: a new one replaces the earlier listener, which then
        // hears nothing.
        pendingListener = listener;
        eventEmitter.requestHighlightUrl(id, type);
    }

    public void onHighlightUrlReady(String url) {
        // A null or empty URL keeps the listener waiting for a later one.
        if (pendingListener != null && !TextUtils.isEmpty(url)) {
            HighlightUrlListener listener = pendingListener;
            // Cleared before the call, so a repeated URL, or one that arrives from inside the
            // listener, is dropped.
            pendingListener = null;
            listener.onHighlightUrl(url);
        }
    }

    public interface HighlightUrlListener {
        void onHighlightUrl(String url);
    }
}
