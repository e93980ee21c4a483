package com.alletec.doris.ext.yossai;

import com.alletec.doris.ext.yossai.internal.YoTimeManager;

/**
 * The adapter of a live session, which can't be seeked.
 */
public class YoSsaiPlayerAdapterLive extends YoSsaiPlayerAdapter {

    public YoSsaiPlayerAdapterLive(YoTimeManager yoTimeManager) {
        // Seeks are never reported to a live session.
        super(false, yoTimeManager);
    }
}
