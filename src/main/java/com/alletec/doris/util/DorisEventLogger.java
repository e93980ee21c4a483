package com.alletec.doris.util;

import androidx.media3.exoplayer.util.EventLogger;

import com.alletec.doris.entity.Source;

/**
 * Logs the player's events, and each source as it is loaded.
 */
public class DorisEventLogger extends EventLogger {

    public DorisEventLogger() {
        super("DorisEventLogger");
    }

    /**
     * Logs one debug line per source. The URL is written as given.
     */
    public void onLoadSource(Source source) {
        logd("loadSource [id=" + source.getId() + ", url=" + source.getUrl() + ", type=" + source.getContentType()
                + ", offline=" + source.shouldPlayOffline() + ", ads=" + Source.getAdType(source) + "]");
    }
}
