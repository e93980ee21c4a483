package com.velnodex.admanagement;

import java.util.List;

/** Stand-in for the SSAI SDK's VAST linear creative (the SDK is not served by any registry): click-through and ids. */
public class LinearCreative extends Creative {
    private final String mClickThroughUrl;
    private final TrackingReport mClickTracking;
    private final List<VASTProperty> mUniversalAdIds;
    private AnalyticBroker mBroker;

    LinearCreative(String identifier, String clickThroughUrl, TrackingReport clickTracking, List<VASTProperty> universalAdIds) {
        super(identifier);
        mClickThroughUrl = clickThroughUrl;
        mClickTracking = clickTracking;
        mUniversalAdIds = universalAdIds;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public List<VASTProperty> getUniversalAdIds() {
        return mUniversalAdIds;
    }

    /** Fires the ClickTracking beacons of the creative. */
    public void onClickThrough() {
        if (mBroker != null) {
            mBroker.fireTrackingReport(mClickTracking);
        }
    }

    void setBroker(AnalyticBroker broker) {
        mBroker = broker;
    }
}
