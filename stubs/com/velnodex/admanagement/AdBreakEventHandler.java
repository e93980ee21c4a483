package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's interface for nonlinear tracking events of an ad break (the SDK is not served by any registry). */
public interface AdBreakEventHandler {
    void onNonLinearTrackingEvent(String event);
}
