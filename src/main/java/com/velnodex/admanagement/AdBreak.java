package com.velnodex.admanagement;

import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Class holding details of an Ad Break containing one or more Adverts.
 */
public final class AdBreak implements XmlValidation, AdBreakEventHandler {

    /**
     * The Enum used to define the type of Ad break.
     */
    public enum BreakType {

        /**
         * Indicates that the Ads should be interleaved with the asset content.
         */
        LINEAR,

        /**
         * Indicates that the Ads should be shown in a streamer-defined portion of the player.
         */
        NONLINEAR,

        /**
         * Indicates that the Ads should be shown overlaying the content.
         */
        DISPLAY;


        /**
         * Gets the value of the enumeration as {@link String}.
         *
         * @return The enumeration value in lower case.
         */
        public String getValue() {
            // Locale.ROOT keeps the lowercase value the same whatever the device locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final ArrayList<Advert> mAdverts = new ArrayList<>();
    private final XmlNode mExtensions;
    private final BreakType mBreakType;
    private final Map<String, TrackingReport> mTrackingMap;
    private final long mStartMillis;
    private final String mPosition;
    private final String mIdentifier;
    private int mDuration;
    private String mAdTagURI;
    private AnalyticBroker mBroker;

    AdBreak(long startMillis, int durationMillis, String position, Map<String, TrackingReport> map, BreakType breakType, String identifier, XmlNode extensions) {
        mStartMillis = startMillis;
        mDuration = durationMillis;
        mTrackingMap = (map == null) ? Collections.<String, TrackingReport>emptyMap() : map;
        // A missing type defaults to LINEAR and a missing map to an empty one, so later code never
        // sees null here.
        mBreakType = (breakType == null) ? BreakType.LINEAR : breakType;
        mPosition = normalisePosition(position, startMillis, mBreakType);
        mIdentifier = identifier;
        mExtensions = extensions;
    }

    AdBreak(long start, int duration, String position, Map<String, TrackingReport> map, BreakType breakType, String identifier, XmlNode extensions, String adTagURI) {
        this(start, duration, position, map, breakType, identifier, extensions);
        mAdTagURI = adTagURI;
    }

    /**
     * Gets the duration of the entire AdBreak in milliseconds.
     *
     * @return The duration in milliseconds.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Gets the <b>position</b> attribute of the <b>AdBreak</b>. Note, expect one of <i>preroll</i>, <i>midroll</i>, <i>postroll</i> or
     * <i>unknown</i>.
     *
     * @return The position as defined by the <b>position</b> attribute of the <b>AdBreak</b>; else, if not provided, <i>preroll</i> for a
     * start of 0, <i>midroll</i> for a linear break, otherwise <i>unknown</i>.
     */
    public String getPosition() {
        return mPosition;
    }

    /**
     * Gets the start in milliseconds of the first Advert.
     *
     * @return The start in milliseconds of the first Advert.
     */
    public long getStart() {
        return mStartMillis;
    }

    /**
     * Gets an immutable reference to the collection of Adverts in the Break.
     *
     * @return Reference to the collection of Adverts in the Break.
     */
    public List<Advert> getAdverts() {
        return Collections.unmodifiableList(mAdverts);
    }

    /**
     * This method returns the content of the &lt;Extensions&gt; element.
     *
     * @return Extensions
     */
    public XmlNode getExtensions() {
        return mExtensions;
    }

    /**
     * Gets the type of Break.
     *
     * @return The enumerated type of Break.
     */
    public BreakType getAdBreakType() {
        return mBreakType;
    }

    /**
     * Gets the server identifier for the Break.
     *
     * @return The identifier for the Break.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Gets the remaining time in this Break based on the supplied playhead position.
     *
     * @param time The offset playhead position in milliseconds.
     * @return The remaining time in milliseconds. Always returns <b>0</b> if there are no Adverts.
     */
    public long getRemainingTime(long time) {
        if (!mAdverts.isEmpty()) {
            Advert firstAdvert = mAdverts.get(0);
            // Worked example: with the first advert starting at 10000, a duration of 30000 and
            // time 25000, the result is min(15000, 30000) = 15000. With time 5000, before the
            // first advert, the result is capped at 30000. Past the end it clamps to 0.
            return Math.max(0, Math.min(firstAdvert.getStart() + getDuration() - time, getDuration()));
        }
        return 0;
    }

    /**
     * Determines if there's an active Advert within the Ad Break.
     *
     * @return <b>true</b> if there's an active Advert, otherwise <b>false</b>.
     */
    public boolean isActive() {
        for (Advert advert : mAdverts) {
            if (advert.isActive()) {
                return true;
            }
        }
        return false;
    }

    public void setInactive() {
        // Nonlinear breaks keep their adverts and tracking entries.
        if (isNonLinear()) {
            return;
        }
        for (Advert advert : mAdverts) {
            advert.setInactive();
        }
        mTrackingMap.clear();
    }

    /**
     * Determines if the AdBreak is Nonlinear.
     *
     * @return <b>true</b> if the Break is nonlinear, otherwise <b>false</b>.
     */
    public boolean isNonLinear() {
        return mBreakType != BreakType.LINEAR;
    }

    /**
     * Determines if the <b>AdBreak</b> is a placeholder awaiting resolution, i.e. it has an ad tag URI.
     *
     * @return <b>true</b> if the AdBreak is a placeholder, otherwise <b>false</b>.
     */
    public boolean isPlaceholder() {
        return mAdTagURI != null;
    }

    @Override
    public String toString() {
        return String.format(
                "%n--- AdBreak ---%n breakType:%s start:%d milliseconds, duration:%d, position:%s%n Number of adverts:%d",
                mBreakType.getValue(), mStartMillis, mDuration, mPosition, mAdverts.size());
    }

    /**
     * Trims the Adverts back to the given position after an early return.
     */
    boolean adjustForEarlyReturn(long timeMillis) {
        Advert advert = getAdvert(timeMillis);
        if (advert == null) {
            return false;
        }
        int index = mAdverts.indexOf(advert);
        // Drops every advert after the one containing the time. That advert is also removed if it
        // begins exactly at the time; otherwise it is shortened. The break duration becomes the
        // time minus the break start, so a start of 60000 and a time of 75000 give 15000, narrowed
        // to int.
        mAdverts.subList(index + 1, mAdverts.size()).clear();
        if (advert.getStart() == timeMillis) {
            mAdverts.remove(index);
        } else {
            advert.adjustForEarlyReturn(timeMillis);
        }
        mDuration = (int) (timeMillis - mStartMillis);
        return true;
    }

    /**
     * Gets the ad tag URI.
     *
     * @return The value of the attribute; else <b>null</b> if not present.
     */
    public String getAdTagURI() {
        return mAdTagURI;
    }

    /**
     * Gets a reference to the Advert from its media identifier.
     */
    Advert getAdvertFromIdentifier(String id) {
        for (Advert advert : mAdverts) {
            if ((advert.getMediaIdentifier()).equals(id)) {
                return advert;
            }
        }
        return null;
    }

    /* Get Advert at this playhead position. */
    Advert getAdvert(long timeMillis) {
        for (Advert advert : mAdverts) {
            // The interval is half-open, so at an advert's exact end the following advert is
            // returned instead.
            if (advert.getStart() <= timeMillis && timeMillis < advert.getEnd()) {
                return advert;
            }
        }
        return null;
    }

    /* Get Advert from a creative. */
    Advert getAdvertForCreative(Creative creative) {
        for (Advert advert : mAdverts) {
            if (advert.containsCreative(creative)) {
                return advert;
            }
        }
        return null;
    }

    Map<String, TrackingReport> getTrackingMap() {
        return mTrackingMap;
    }

    TrackingReport getTrackingReport(String trackingEvent, boolean remove) {
        TrackingReport report = mTrackingMap.get(trackingEvent);
        // With remove set, the report is handed out once and later lookups return null.
        if (report != null && remove) {
            mTrackingMap.remove(trackingEvent);
        }
        return report;
    }

    void postParse(AnalyticBroker broker) {
        // Cascade broker to the adverts.
        mBroker = broker;
        // Starts are laid back to back from the break start. With a start of 0 and durations 10000
        // and 15000, the adverts start at 0 and 10000.
        long start = mStartMillis;
        for (Advert advert : mAdverts) {
            advert.setStart(start);
            start += advert.getDuration();
            advert.postParse(broker);
        }
    }

    void setAdverts(List<Advert> list) {
        // Appends to any existing adverts and recomputes every start from the break start.
        mAdverts.addAll(list);
        long start = mStartMillis;
        for (Advert advert : mAdverts) {
            advert.setStart(start);
            start += advert.getDuration();
        }
    }

    /* Sets Adverts ending before the given time inactive; returns false at the first one that doesn't. */
    boolean setAdvertsInactivePriorTo(long timeMillis) {
        for (Advert advert : mAdverts) {
            // The comparison is strict, so an advert ending exactly at the time stays active and
            // stops the loop. True is returned only when every advert ended earlier.
            if (advert.getEnd() < timeMillis) {
                advert.setInactive();
            } else {
                return false;
            }
        }
        return true;
    }

    static BreakType getBreakTypeFromString(String type) {
        // Null or unrecognised type strings fall back to LINEAR.
        if ("nonlinear".equalsIgnoreCase(type)) {
            return BreakType.NONLINEAR;
        }
        if ("display".equalsIgnoreCase(type)) {
            return BreakType.DISPLAY;
        }
        return BreakType.LINEAR;
    }

    static String normalisePosition(String position, long startMillis, BreakType type) {
        if ("preroll".equalsIgnoreCase(position) || "midroll".equalsIgnoreCase(position) || "postroll".equalsIgnoreCase(position)) {
            // A recognised position is returned lowercased. Otherwise a start of 0 gives preroll
            // even for a nonlinear break.
            return position.toLowerCase(Locale.ROOT);
        }
        if (startMillis == 0) {
            return "preroll";
        }
        if (type == BreakType.LINEAR) {
            return "midroll";
        }
        return "unknown";
    }

    /**
     * Determines if the <b>AdBreak</b> is valid; that is to say that the start is specified for a <i>linear</i> <b>AdBreak</b> and
     * that at least one tracking element or advert has been parsed.
     *
     * @return <b>true</b> if the AdBreak is valid, otherwise <b>false</b>.
     */
    @Override
    public boolean isValid() {
        // A start of -1 means unknown, and only a linear break needs a known start. Otherwise the
        // break is valid if it has any adverts or tracking entries.
        if ((mBreakType == BreakType.LINEAR) && (mStartMillis == -1)) {
            YoLog.e(Constant.getLogTag(), "Linear AdBreak is invalid - start position is unknown");
            return false;
        }
        return !mAdverts.isEmpty() || !mTrackingMap.isEmpty();
    }

    @Override
    public void onNonLinearTrackingEvent(String event) {
        if (mBroker == null) {
            YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't fire NonLinearTrackingEvent");
            return;
        }
        if (!isNonLinear()) {
            YoLog.w(Constant.getLogTag(), "Warning : AdBreak is not nonlinear - can't fire NonLinearTrackingEvent");
            return;
        }

        // Passing false keeps the report, so the same nonlinear event can fire again.
        TrackingReport trackingReport = getTrackingReport(event, false);
        if (trackingReport != null) {
            mBroker.fireTrackingReport(trackingReport);
        }
    }

}
