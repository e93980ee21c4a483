package com.velnodex.admanagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the SSAI SDK's advert (the SDK is not served by any registry): one VAST Ad of an ad break, with its
 * tracking reports and the schedule of its timeline events. */
public class Advert {
    private static final String[] TIMELINE = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

    private final String mIdentifier;
    private final String mMediaIdentifier;
    private final int mSequence;
    private final long mSkipOffset;
    private final boolean mFiller;
    private final LinearCreative mLinearCreative;
    private final Creative mInteractiveCreative;
    private final Map<String, TrackingReport> mReports;
    private final List<TrackingReport> mSchedule = new CopyOnWriteArrayList<>();
    private int mDuration;
    private long mStart;
    private volatile boolean mActive = true;

    Advert(String identifier, String mediaIdentifier, int sequence, int durationMillis, long skipOffsetMillis, boolean filler,
           LinearCreative linearCreative, Creative interactiveCreative, Map<String, TrackingReport> reports) {
        mIdentifier = identifier;
        mMediaIdentifier = mediaIdentifier;
        mSequence = sequence;
        mDuration = durationMillis;
        mSkipOffset = skipOffsetMillis;
        mFiller = filler;
        mLinearCreative = linearCreative;
        mInteractiveCreative = interactiveCreative;
        mReports = reports;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getMediaIdentifier() {
        return mMediaIdentifier;
    }

    public int getSequence() {
        return mSequence;
    }

    public int getDuration() {
        return mDuration;
    }

    public long getStart() {
        return mStart;
    }

    public long getEnd() {
        return mStart + mDuration;
    }

    /** @return The skip offset in milliseconds, negative when the advert can't be skipped. */
    public long getSkipOffset() {
        return mSkipOffset;
    }

    public boolean isFiller() {
        return mFiller;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setInactive() {
        mActive = false;
    }

    public LinearCreative getLinearCreative() {
        return mLinearCreative;
    }

    public Creative getInteractiveCreative() {
        return mInteractiveCreative;
    }

    boolean containsCreative(Creative creative) {
        return creative != null && (creative == mLinearCreative || creative == mInteractiveCreative);
    }

    void setStart(long start) {
        mStart = start;
    }

    void adjustForEarlyReturn(long timeMillis) {
        mDuration = (int) (timeMillis - mStart);
    }

    /* Hands the broker to the creative and lays out the quartile events over the duration. */
    void postParse(AnalyticBroker broker) {
        if (mLinearCreative != null) {
            mLinearCreative.setBroker(broker);
        }
        mSchedule.clear();
        for (int i = 0; i < TIMELINE.length; i++) {
            TrackingReport report = mReports.get(TIMELINE[i]);
            mSchedule.add(new TrackingReport(TIMELINE[i], (long) mDuration * i / 4,
                    report == null ? Collections.<String>emptyList() : report.getUrls()));
        }
    }

    List<TrackingReport> getTrackingSchedule() {
        return mSchedule;
    }

    void removeTrackingSchedule() {
        mSchedule.clear();
    }

    TrackingReport getTrackingReport(String event) {
        return mReports.get(event);
    }

    /* Takes the scheduled events due at this offset into the advert, so each fires once. */
    List<TrackingReport> takeDueReports(long offsetMillis) {
        List<TrackingReport> due = new ArrayList<>();
        for (TrackingReport report : mSchedule) {
            if (report.getOffset() <= offsetMillis) {
                due.add(report);
            }
        }
        mSchedule.removeAll(due);
        return due;
    }
}
