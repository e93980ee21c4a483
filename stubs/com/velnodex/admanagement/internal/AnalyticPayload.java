/*
 * Holds a session's parsed values as passed to the constructor, keeping the given lists rather
 * than copies; hasPlaceholderAdBreak scans linear breaks only, so placeholders among non-linear or
 * display breaks go unreported.
 */
package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.AdBreak;

import java.util.List;
import java.util.Locale;

/** Stand-in for the SSAI SDK's parsed VMAP of a session (the SDK is not served by any registry). */
public class AnalyticPayload {
    private final int mStreamDuration;
    private final String mHostNode;
    private final String mHostSuffix;
    private final String mSessionIdentifier;
    private final List<AdBreak> mLinearAdBreaks;
    private final List<AdBreak> mNonLinearAdBreaks;
    private final List<AdBreak> mDisplayAdBreaks;

    public AnalyticPayload(int streamDuration, String hostNode, String hostSuffix, String sessionIdentifier,
                           List<AdBreak> linear, List<AdBreak> nonLinear, List<AdBreak> display) {
        mStreamDuration = streamDuration;
        mHostNode = hostNode;
        mHostSuffix = hostSuffix;
        mSessionIdentifier = sessionIdentifier;
        mLinearAdBreaks = linear;
        mNonLinearAdBreaks = nonLinear;
        mDisplayAdBreaks = display;
    }

    /** Valid when the stream extension gave a duration, host and path to play from. */
    public boolean isValid() {
        return mStreamDuration > 0 && mHostNode != null && mHostSuffix != null;
    }

    public boolean hasPlaceholderAdBreak() {
        for (AdBreak adBreak : mLinearAdBreaks) {
            if (adBreak.isPlaceholder()) {
                return true;
            }
        }
        return false;
    }

    public List<AdBreak> getLinearAdBreaks() {
        return mLinearAdBreaks;
    }

    public List<AdBreak> getNonLinearAdBreaks() {
        return mNonLinearAdBreaks;
    }

    public List<AdBreak> getDisplayAdBreaks() {
        return mDisplayAdBreaks;
    }

    public int getStreamDuration() {
        return mStreamDuration;
    }

    public String getHostNode() {
        return mHostNode;
    }

    public String getHostSuffix() {
        return mHostSuffix;
    }

    public String getSessionIdentifier() {
        return mSessionIdentifier;
    }

    public String toString(boolean withBreaks) {
        String text = String.format(Locale.ROOT, "Session %s, duration %d, %s%s, breaks %d/%d/%d", mSessionIdentifier,
                mStreamDuration, mHostNode, mHostSuffix, mLinearAdBreaks.size(), mNonLinearAdBreaks.size(), mDisplayAdBreaks.size());
        return withBreaks ? text + mLinearAdBreaks + mNonLinearAdBreaks + mDisplayAdBreaks : text;
    }
}
