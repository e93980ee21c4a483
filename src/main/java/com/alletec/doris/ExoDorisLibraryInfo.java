package com.alletec.doris;

/**
 * Information about the Doris player library.
 */
public class ExoDorisLibraryInfo {

    public static final String VERSION = "1.0.0";

    /**
     * The same value as the VERSION constant, for callers that hold an instance.
     */
    public String getVersion() {
        return VERSION;
    }
}
