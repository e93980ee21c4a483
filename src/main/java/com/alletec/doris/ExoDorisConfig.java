package com.alletec.doris;

/**
 * Doris-wide settings, one instance per process.
 */
public final class ExoDorisConfig {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this object.
     */
    private static final ExoDorisConfig INSTANCE = new ExoDorisConfig();

    private ExoDorisConfig() {
    }

    public static ExoDorisConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 404 responses to one HLS playlist within the counting window that stop playback.
     */
    public int getMaxHlsManifest404Count() {
        // Fixed at 3. There is no setter, so no caller can change the limit at run time.
        return 3;
    }

    /**
     * 404 responses to the DASH manifest within the counting window that stop playback.
     */
    public int getMaxDashManifest404Count() {
        // Fixed at 3, the same as the HLS limit, and not settable.
        return 3;
    }

    /**
     * True hides the CEA-608 track that HLS exposes when the playlist declares no closed captions.
     */
    public boolean isHideCea608TrackWhenNoDeclarations() {
        // Always true; no caller can turn it off.
        return true;
    }
}
