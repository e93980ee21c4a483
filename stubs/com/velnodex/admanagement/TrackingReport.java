package com.velnodex.admanagement;

import java.util.List;

/** Stand-in for the SSAI SDK's tracking report (the SDK is not served by any registry): one event's beacon URLs, with
 * its offset into the advert for timeline events. */
public class TrackingReport {
    private final String mEvent;
    private final long mOffset;
    private final List<String> mUrls;

    TrackingReport(String event, long offsetMillis, List<String> urls) {
        mEvent = event;
        mOffset = offsetMillis;
        mUrls = urls;
    }

    String getEvent() {
        return mEvent;
    }

    long getOffset() {
        return mOffset;
    }

    List<String> getUrls() {
        return mUrls;
    }

    @Override
    public String toString() {
        return mEvent + "@" + mOffset;
    }
}
