package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's broker that parsed ad breaks and adverts fire their reports through (the SDK is not
 * served by any registry); the session's {@link ReportsManager} is the one broker. */
public abstract class AnalyticBroker {
    abstract void fireTrackingReport(TrackingReport report);
}
