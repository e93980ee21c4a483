package com.alletec.doris.datasaver;

import java.util.Locale;

/**
 * The quality the user chose: HIGH never caps the bandwidth, LOW always does, AUTO does on
 * metered networks.
 */
public enum PlaybackQuality {
    HIGH, LOW, AUTO;

    /**
     * Reads a name in any case, e.g. "low"; null or an unknown name gives HIGH.
     */
    public static PlaybackQuality from(String name) {
        for (PlaybackQuality quality : values()) {
            // The name is upper-cased with Locale.ROOT, so "high" or "auto" match on any device
            // locale.
            if (quality.name().equals(name == null ? null : name.toUpperCase(Locale.ROOT))) return quality;
        }
        return HIGH;
    }
}
