package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's constants (the SDK is not served by any registry): the log tag. */
public final class Constant {
    private Constant() {}

    public static String getLogTag() {
        return "Velnodex";
    }
}
